/*
 * Serializable record for one match: round and game identifiers, the two team names and status,
 * links to related pages, and video data. Each constructor fills either the schedule fields or
 * just the video link and quality. Fields a constructor does not set stay null, or 0 for
 * video_quality.
 */
package es.eldera.acb.utils;

import android.graphics.Bitmap;

import java.io.Serializable;

public class Game implements Serializable
{
    private static final long serialVersionUID = 1L;
    public String             jornada;
    public String             idGame;
    public String             local;
    public String             away;
    public String             status;

    public String             jv3_game_link;
    public String             article_link;
    public String             mobile_game_link;
    public String             fotoclick_link;
    public String             stats_link;
    public String             video_link;
    public Bitmap             video_img;

    public int                video_quality;

    public Game(String jornada, String idGame, String local, String away, String status)
    {
        this.jornada = jornada;
        this.idGame = idGame;
        this.local = local;
        this.away = away;
        this.status = status;
    }

    public Game(String video_link)
    {
        this.video_link = video_link;
    }

    public Game(String video_link, int video_quality)
    {
        this.video_link = video_link;
        this.video_quality = video_quality;
    }

    public Game()
    {

    }
}
