package es.eldera.acb.mobile;

/**
 * A team of a game in the mobile feed: its code, name, points and image.
 */
public class TeamItem {

	private String id;
	private String name;
	private String points;
	private String image;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPoints() {
		return points;
	}

	public void setPoints(String points) {
		this.points = points;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}
}
