/*
 * Copies a packaged asset into the app cache so it exists as a real file, then can hand that file
 * back as a read-only AssetFileDescriptor.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FZZippedAssetsFix {
		
	public static File fileFromAsset(Context context, String assetName) throws IOException {
        // The copy mirrors the asset's relative path under the cache folder and is rewritten on
        // every call; mkdirs creates any subfolders the name contains.
        File outFile = new File(context.getCacheDir(), assetName);
        outFile.getParentFile().mkdirs();
        copy(context.getAssets().open(assetName), outFile);
        return outFile;
    }

    public static void copy(InputStream in, File dst) throws IOException {
        OutputStream out = null;
        try {
        	out = new FileOutputStream(dst);
            // Reads until the end of the stream, as available() and a single read may give less
            // than the whole asset.
            byte [] data = new byte[8192];
            int len;
			while ((len = in.read(data)) != -1) {
				out.write(data,0,len);
			}
        } finally {
            // Nested finally blocks close the output even when closing the input throws.
            try {
                if (in != null) {
                    in.close();
                }
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }
    }

	public static AssetFileDescriptor AFDfromAssets(Context ctx, String assetName) throws IOException {
        File f = fileFromAsset(ctx, assetName);
        // Goes through fileFromAsset, so each call copies the asset again.
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        // Offset 0 and UNKNOWN_LENGTH describe the whole file from the start.
        return new AssetFileDescriptor(pfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

}
