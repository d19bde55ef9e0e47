package su.selralia.forestplaces.utils;

import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * A utility for performing Google drive operations.
 */

public class GoogleDriveServiceHelper {
    private final Drive mDriveService;
    public static final String MIME_TYPE_IMAGE_JPEG = "image/jpeg";

    /**
     * Drive treats a file with this MIME type as a folder.
     */
    public static final String MIME_TYPE_FOLDER = "application/vnd.google-apps.folder";

    /**
     * Constructor
     *
     * @param googleDrive google drive instance
     */
    public GoogleDriveServiceHelper(Drive googleDrive) {
        mDriveService = googleDrive;
    }

    /**
     * Creates a file in another existing folder in Google.
     *
     * @param localImage     local file to be uploaded to server
     * @param targetFolderId folder id
     * @param targetMimeType image mime type, e.g. {@link GoogleDriveServiceHelper#MIME_TYPE_IMAGE_JPEG}
     * @throws IOException if file fails to be created.
     */
    public void uploadFileToFolder(final File localImage, final String targetFolderId, final String targetMimeType) throws IOException {

        // The Drive name is the local file name. Drive allows equal names in one folder, so
        // uploading the same file twice creates two entries.
        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
        fileMetadata.setName(localImage.getName());
        fileMetadata.setParents(Collections.singletonList(targetFolderId));

        FileContent mediaContent = new FileContent(targetMimeType, localImage);

        // The response carries only id and parents.
        com.google.api.services.drive.model.File file = mDriveService.files().create(fileMetadata, mediaContent)
                .setFields("id, parents")
                .execute();
        if (file == null) {
            Timber.e("Null result when requesting file creation.");
        } else {
            Timber.i("File is created with id: %s", file.getId());
        }
    }

    /**
    * Deletes a file on Google drive.
    *
    * @param fileId a file id, which may be obtained from {@link #getLatestFileId}
    * @throws IOException if file fails to be deleted.
    */
    public void deleteFile(final String fileId) throws IOException {
        mDriveService.files().delete(fileId)
                .setFields("id")
                .execute();
    }

    /**
     * Returns a list of files in a folder with their id, name and modification time.
     *
     * @param targetFolderId an id of the folder to search in.
     * @param mimeType       mime type of files to search for, null for all.
     * @return List of files found in the folder.
     * @throws IOException if file fails to be queried.
     */
    public List<com.google.api.services.drive.model.File> getFileList(final String targetFolderId, final String mimeType) throws IOException {
        List<com.google.api.services.drive.model.File> fileList = new ArrayList<>();

        // Builds a Drive search query, for example "'abc' in parents and mimeType = 'image/jpeg'".
        // The default locale does not change how %s formats a string.
        String query = String.format(Locale.getDefault(), "'%s' in parents", targetFolderId);
        if (mimeType != null) {
            query += String.format(Locale.getDefault(), " and mimeType = '%s'", mimeType);
        }

        // A null token requests the first page. Each further request passes the token from the
        // previous page until none is returned.
        String pageToken = null;
        do {
            FileList result = mDriveService.files().list()
                    .setQ(query)
                    .setSpaces("drive")
                    .setFields("nextPageToken, files(id, name, modifiedTime)")
                    .setPageToken(pageToken)
                    .execute();
            if (result != null) {
                fileList.addAll(result.getFiles());
                pageToken = result.getNextPageToken();
            }
        } while (pageToken != null);
        return fileList;
    }

    /**
     * Returns an identifier of a file in a requested folder.
     * If multiple files with the same name exist, return the most recently modified one, null if nothing found.
     *
     * @param fileName   name of a file to look for
     * @param parentFolderId an id of the parent folder, can be null
     * @param mimeType   file mime type, can be null
     * @return an id of a google drive file
     * @throws IOException if file fails to be queried.
     */
    public String getLatestFileId(final String fileName, final String parentFolderId, final String mimeType) throws IOException {
        // Returns null when no file matches.
        com.google.api.services.drive.model.File file = getLatestFile(fileName, parentFolderId, mimeType);
        return file != null ? file.getId() : null;
    }

    /**
     * Returns metadata of a file in a requested folder.
     *
     * @param fileName   exact name of the file
     * @param parentFolderId an id of the parent folder, can be null
     * @param mimeType   file mime type, can be null
     * @return metadata of the most recently modified file, null if nothing found
     * @throws IOException if file fails to be queried.
     */
    public com.google.api.services.drive.model.File getLatestFile(final String fileName, final String parentFolderId, final String mimeType) throws IOException {
        // Matches the exact name, optionally narrowed by parent folder id and MIME type.
        String query = String.format(Locale.getDefault(), "name = '%s'", fileName);
        if (parentFolderId != null) {
            query += String.format(Locale.getDefault(), " and '%s' in parents", parentFolderId);
        }
        if (mimeType != null) {
            query += String.format(Locale.getDefault(), " and mimeType = '%s'", mimeType);
        }
        List<com.google.api.services.drive.model.File> result = new ArrayList<>();
        String pageToken = null;
        do {
            FileList files = mDriveService.files().list()
                    .setQ(query)
                    .setSpaces("drive")
                    .setFields("nextPageToken, files(id, name, modifiedTime)")
                    .setPageToken(pageToken)
                    .setOrderBy("modifiedTime desc")
                    .execute();
            if (files != null) {
                result.addAll(files.getFiles());
                pageToken = files.getNextPageToken();
            }
        } while (pageToken != null);
        // Ordering by modifiedTime descending puts the newest match first. Later pages only add
        // older entries, although all of them are still fetched.
        return (result.size() > 0) ? result.get(0) : null;
    }

    /**
     * Creates a folder at Google drive.
     *
     * @param folderName     name of the new folder.
     * @param parentFolderId an id of a parent folder, can be null.
     * @return an id of the created folder.
     * @throws IOException if the folder fails to be created.
     */
    public String createFolder(String folderName, String parentFolderId) throws IOException {
        // A folder with no parent set is created in the root of My Drive.
        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
        fileMetadata.setName(folderName);
        fileMetadata.setMimeType(MIME_TYPE_FOLDER);
        if (parentFolderId != null) {
            List<String> parents = new ArrayList<>();
            parents.add(parentFolderId);
            fileMetadata.setParents(parents);
        }

        com.google.api.services.drive.model.File file = mDriveService.files().create(fileMetadata)
                .setFields("id")
                .execute();
        // A null result counts as a failure here, whereas uploadFileToFolder only logs it.
        if (file == null) {
            throw new IOException("Null result when requesting folder creation.");
        }
        Timber.i("Folder is created with id: %s", file.getId());
        return file.getId();
    }

    /**
     * Downloads a file from google drive to a local file.
     *
     * @param fileId        google drive file id to download
     * @param localFilePath downloaded file will reside here
     * @throws IOException if file fails to be queried.
     */
    public void downloadFileFromFolder(final String fileId, final String localFilePath) throws IOException {
        // Any existing file at localFilePath is overwritten, and the content is streamed straight
        // into it.
        java.io.File file = new java.io.File(localFilePath);
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            mDriveService.files().get(fileId).executeMediaAndDownloadTo(outputStream);
        }
    }
}
