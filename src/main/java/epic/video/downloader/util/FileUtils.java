package epic.video.downloader.util;

import java.io.File;

public class FileUtils {

    /**
     * Returns true only when the file existed and is now deleted.
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        return file.exists() && file.delete();
    }
}
