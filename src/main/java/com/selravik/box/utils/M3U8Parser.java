/*
 * Reads and writes HLS playlists as extended M3U in UTF-8 through the iheartradio m3u8 library.
 * getM3u8FileDuration builds on readPlaylist to total a media playlist's track durations.
 */
package com.selravik.box.utils;

import com.iheartradio.m3u8.Encoding;
import com.iheartradio.m3u8.Format;
import com.iheartradio.m3u8.ParseException;
import com.iheartradio.m3u8.PlaylistException;
import com.iheartradio.m3u8.PlaylistParser;
import com.iheartradio.m3u8.PlaylistWriter;
import com.iheartradio.m3u8.data.MediaPlaylist;
import com.iheartradio.m3u8.data.Playlist;
import com.iheartradio.m3u8.data.TrackData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class M3U8Parser {

    // m3u8 reading
    public static Playlist readPlaylist( File fileName ) throws IOException, ParseException, PlaylistException  {
          // The stream is closed by try-with-resources even when parsing throws, and
          // ParseException and PlaylistException reach the caller.
          try (InputStream inputStream = new FileInputStream(fileName) ) {
               PlaylistParser parser = new PlaylistParser(inputStream, Format.EXT_M3U, Encoding.UTF_8);
               return parser.parse();
          }
    }

    // m3u8 write
    public static void writePlaylist( Playlist plist, String fileName ) throws IOException, ParseException, PlaylistException  {
        // A null playlist writes nothing and leaves any existing file as it is.
        if( plist == null )return;
        File file = new File(fileName);

        // false opens the file for overwrite, so any earlier content is replaced.
        try (FileOutputStream fos = new FileOutputStream(file, false)) {
            PlaylistWriter writer = new PlaylistWriter(fos, Format.EXT_M3U, Encoding.UTF_8);
            writer.write( plist );
        }
    }

    /**
     * Sums the EXTINF durations, which are in seconds, so tracks of 10, 10 and 4.5 give 24.5. A
     * master playlist has no media playlist and gives 0, and tracks without info add nothing.
     */
    public static float getM3u8FileDuration(File file) throws IOException, ParseException, PlaylistException {
        float duration = 0f;
        Playlist playlist = M3U8Parser.readPlaylist( file );
        if( playlist == null )return duration;
        if( playlist.hasMediaPlaylist() ){
            MediaPlaylist mediaPlaylist = playlist.getMediaPlaylist();
            if( mediaPlaylist.hasTracks() ){
                List<TrackData> list = mediaPlaylist.getTracks();
                for( int i=0; i<list.size(); i++ ){
                    TrackData track = list.get(i);
                    if( track.hasTrackInfo() ){
                        duration += track.getTrackInfo().duration;
                    }
                }
            }
        }
        return duration;
    }

}
