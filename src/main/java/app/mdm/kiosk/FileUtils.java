/*
 * Creates folders one path segment at a time and writes text files after creating any missing
 * parent folders. Failures are rethrown as plain Exceptions whose message carries the cause's
 * message.
 */
package app.mdm.kiosk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public abstract class FileUtils {

    /**
     * Creates only the parent folder, and only while the file itself doesn't exist yet. Because
     * failIfAlreadyExists is false, an existing parent is fine.
     */
    public static void createParentFolders(String path) throws Exception {
        File f = new File(path);
        if (!f.exists()) {
            FileUtils.createFolder(f.getAbsoluteFile().getParent(), false);
        }
    }

    public static void createFolder(String folder, boolean failIfAlreadyExists) throws Exception {
        String folderPath = folder;
        // The trailing slash makes the loop below also create the last segment, since it creates a
        // folder each time it reaches a '/'. For example, "/a/b" becomes "/a/b/" and the loop
        // tries "/", "/a/" and "/a/b/" in turn.
        if (!folderPath.endsWith("/")) {
            folderPath += "/";
        }

        try {
            File folderFile = new File(folderPath);
            if (folderFile.exists()) {
                if (failIfAlreadyExists) {
                    throw new Exception("Folder already exist = '" + folderPath + "'");
                }
            } else {
                StringBuilder prefix = new StringBuilder();
                for (int i = 0; i < folderPath.length(); i++) {
                    prefix.append(folderPath.charAt(i));
                    if (folderPath.charAt(i) == '/') {
                        File prefixFolder = new File(prefix.toString());
                        if (!prefixFolder.exists()) {
                            boolean created = prefixFolder.mkdir();
                            if (!created) {
                                throw new Exception("Folder '" + prefixFolder.getAbsolutePath() + "' wasn't created!");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The wrapping also covers the already-exists case, which gives a message such as
            // "Failed to create folder = Folder already exist = '/a/'".
            throw new Exception("Failed to create folder = " + e.getMessage());
        }

    }

    public static void writeFile(String localFileName, String text) throws Exception {
        FileUtils.createParentFolders(localFileName);
        
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        try {
            fos = new FileOutputStream(localFileName);
            // No charset is given, so the text is encoded with the platform default.
            osw = new OutputStreamWriter(fos);
            osw.write(text);
            osw.flush();
            fos.close();
        } catch (Exception e) {
            throw new Exception("Failed to create file '" + localFileName + "' reason = " + e.getMessage());
        } finally {
            if (null != osw) {
                osw.close();
            }
            if (null != fos) {
                fos.close();
            }
        }
    }

}
