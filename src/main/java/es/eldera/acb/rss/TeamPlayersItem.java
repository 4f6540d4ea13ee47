package es.eldera.acb.rss;

import es.eldera.acb.utils.rss.RSSBase;

/**
 * A member of a roster. The link's query names the player (player=ID) or the coach (coach=ID);
 * the first category is "E" for the coach.
 */
public class TeamPlayersItem extends RSSBase {

	private String age;
	private String nationality;
	private String height;
	private String position;

	TeamPlayersItem(byte categoryCapacity) {
		super(categoryCapacity);
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getNationality() {
		return nationality;
	}

	public void setNationality(String nationality) {
		this.nationality = nationality;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}
}
