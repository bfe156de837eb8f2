/*
 * Appends text to one log file, smartcard_log.txt, in the app-specific external files directory,
 * and reopens it in append mode for every line. The constructor writes a timestamped separator, so
 * each logger instance starts a new section. The three public log methods all pass through the
 * same line writer and differ only in name. Every write first checks that external storage is
 * mounted and skips the write if it is not.
 */
package brisato.hw;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Description: Appends log lines to smartcard_log.txt in the app's external files directory.
 */

public final class FileLogger {

    private Context context;

    public FileLogger( Context context ) {
        this.context = context;

        if( FileLogger.isStorageMounted() ) {
            File dir = this.context.getExternalFilesDir(null);
            File file = new File(dir, "smartcard_log.txt");

            // The pattern gives year/month/day and 24-hour time, placed between two runs of equals
            // signs.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date currentTime = new Date();
            String dateString = dateFormat.format(currentTime);
            appendToFile( file, "=================" + dateString + "=================" + '\n' );
        }
    }

    public final void logError( final String msg ) {
        writeLine( msg );
    }

    public final void logBuffer( final String msg ) {
        writeLine( msg );
    }

    public final void logDebug( final String msg ) {
        writeLine( msg );
    }

    private void writeLine( final String msg ) {
        if( FileLogger.isStorageMounted() ) {
            File dir = context.getExternalFilesDir(null);
            appendToFile( new File(dir, "smartcard_log.txt"), msg + '\n' );
        }
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();

        if( Environment.MEDIA_MOUNTED.equals(state) ) {
            return true;
        }

        return false;
    }

    /**
     * Append mode keeps earlier lines. Any I/O failure, including one on close, is swallowed, so a
     * logging problem never reaches the caller. getBytes uses the platform default charset.
     */
    private static void appendToFile(final File f, final String content) {
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(f, true);
            stream.write(content.getBytes());
            stream.flush();
        } catch (final Exception ignored) {
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (final Exception ignored) {
            }
        }
    }
}
