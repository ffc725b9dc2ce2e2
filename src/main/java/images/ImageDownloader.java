package images;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

/**
 * Image downloader of the app's image loader: besides UIL's schemes (http, https, file, content,
 * assets, drawable) it opens smb:// URLs of browsed SMB shares (credentials in the URL) and plain
 * local file paths of the local-folder browser.
 */
public class ImageDownloader extends BaseImageDownloader {

    public ImageDownloader(Context context) {
        super(context);
    }

    @Override
    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
        if (imageUri != null) {
            if (imageUri.regionMatches(true, 0, "smb://", 0, 6)) {
                return new BufferedInputStream(new SmbFileInputStream(new SmbFile(imageUri)), BUFFER_SIZE);
            }
            if (imageUri.startsWith("/")) {
                return new BufferedInputStream(new FileInputStream(new File(imageUri)), BUFFER_SIZE);
            }
        }
        return super.getStreamFromOtherSource(imageUri, extra);
    }
}
