/*
 * Combines the download state a WebViewFragment keeps to build a view intent: downloadId,
 * downloadMimeType (which holds an extension) and downloadFileName. The extension is taken from
 * downloadMimeType or cut from the file name, then mapped to a MIME type through
 * MimeTypes.mimesByExtension.
 */
package app.ui.listeners;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import app.util.MimeTypes;

import java.util.Locale;
import java.util.Objects;

/**
 * Opens the last downloaded file, found by downloadId. It uses a chooser when an app can view it,
 * and the system downloads list otherwise.
 */
public final class OpenDownloadClickListener implements DialogInterface.OnClickListener {

    public final WebViewFragment.DownloadReceiver receiver;
    public final Intent intent;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        WebViewFragment.DownloadReceiver downloadReceiver = this.receiver;
        // Fails with NullPointerException before the dialog is dismissed when the receiver is
        // null.
        Objects.requireNonNull(downloadReceiver);
        dialogInterface.dismiss();
        Intent viewIntent = new Intent("android.intent.action.VIEW");
        // The download's content URI, which the viewer reads through the grant below
        Uri uri = ((DownloadManager) downloadReceiver.fragment.requireActivity().getSystemService(Context.DOWNLOAD_SERVICE))
                .getUriForDownloadedFile(downloadReceiver.fragment.downloadId);
        WebViewFragment webFragment = downloadReceiver.fragment;
        String extension = webFragment.downloadMimeType;
        String fallbackType = null;
        if (extension == null) {
            // derive the extension from the file name, ignoring any '#' fragment
            String fileName = webFragment.downloadFileName;
            // For report.PDF, start is 7 and end is 10, giving pdf. No dot makes start 0, a
            // trailing dot makes start equal the length, and a dot before the last slash, as in
            // a.b/file, makes found null; each of these leaves extension null. A '#' after the dot
            // ends the extension early.
            int start = fileName.lastIndexOf('.') + 1;
            if (start != 0 && start != fileName.length()) {
                int end = fileName.lastIndexOf('#');
                if (end < start) {
                    end = fileName.length();
                }
                String found;
                if (start > fileName.lastIndexOf('/')) {
                    found = fileName.substring(start, end);
                } else {
                    found = null;
                }
                if (found != null) {
                    extension = found.toLowerCase(Locale.US);
                } else {
                    extension = null;
                }
            } else {
                extension = null;
            }
        }
        // With no extension the type is fallbackType, which stays null here.
        viewIntent.setDataAndType(uri, extension != null && !extension.isEmpty()
                ? MimeTypes.mimesByExtension.get(extension) : fallbackType);
        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Fragment starter;
        Intent launchIntent;
        // The chooser is used only when some installed app resolves this URI and type; otherwise
        // the system downloads screen opens in a new task.
        if (viewIntent.resolveActivity(downloadReceiver.fragment.requireActivity().getPackageManager()) != null) {
            starter = downloadReceiver.fragment;
            launchIntent = Intent.createChooser(viewIntent, "Choose application");
        } else {
            launchIntent = new Intent("android.intent.action.VIEW_DOWNLOADS");
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            starter = downloadReceiver.fragment;
        }
        // Request code 103 marks this launch in the fragment's activity results.
        starter.startActivityForResult(launchIntent, 103);
    }

    public OpenDownloadClickListener(WebViewFragment.DownloadReceiver receiver, Intent intent) {
        this.receiver = receiver;
        this.intent = intent;
    }
}
