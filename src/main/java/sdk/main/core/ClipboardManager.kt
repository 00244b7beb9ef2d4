package sdk.main.core

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.net.Uri
import android.os.Build
import android.util.Log
import android.widget.Toast
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader

/**
 *
 * This is a helper class for accessing clipboard
 */
class ClipboardManager {
    /**
     * Copy the text into clipboard
     *
     * @return true if successful and false if otherwise
     */
    @SuppressLint("NewApi")
    fun copyToClipboard(context: Context, text: String?): Boolean {
        return try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                val clipboard: android.text.ClipboardManager =
                    context.getSystemService(Context.CLIPBOARD_SERVICE) as android.text.ClipboardManager
                clipboard.text = text
            } else {
                val clipboard: android.content.ClipboardManager =
                    context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                val clip: android.content.ClipData =
                    android.content.ClipData.newPlainText("copied", text)
                clipboard.setPrimaryClip(clip)
                // The toast is shown only up to S_V2; on later versions the system itself confirms
                // a copy.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) Toast.makeText(
                    context,
                    "Copied",
                    Toast.LENGTH_SHORT
                ).show()
            }
            true
        } catch (err: Exception) {
            // Any failure, including a failed cast of the clipboard service, reports false instead
            // of throwing.
            false
        }
    }

    /**
     * Read value from clipboard
     *
     * @return the clipboard text
     */
    @SuppressLint("NewApi")
    fun readFromClipboard(context: Context): String {
        // Gets a handle to the clipboard service.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            val clipboard: android.text.ClipboardManager =
                context.getSystemService(Context.CLIPBOARD_SERVICE) as android.text.ClipboardManager
            // On API levels below 11 an empty clipboard gives a null text, and toString on it
            // yields the string "null".
            return clipboard.text.toString()
        } else {
            val clipboard: android.content.ClipboardManager =
                context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
            val clip = clipboard.primaryClip
            if (clip != null) {
                // Only the first item of a multi-item clip is read.
                val item = clip.getItemAt(0)
                return coerceToText(context, item).toString()
            }
            // An empty clipboard gives an empty string, never null.
            return ""
        }
    }

    @SuppressLint("NewApi")
    fun coerceToText(context: Context, item: ClipData.Item): CharSequence {
        // If this Item has an explicit textual value, simply return that.
        val text: CharSequence? = item.text
        if (text != null) {
            return text
        }

        // If this Item has a URI value, try using that.
        val uri: Uri? = item.uri
        if (uri != null) {

            // First see if the URI can be opened as a plain text stream
            // (of any sub-type).  If so, this is the best textual
            // representation for it.
            var stream: FileInputStream? = null
            try {
                // Ask for a stream of the desired type.
                val descr: AssetFileDescriptor? = context.getContentResolver()
                    .openTypedAssetFileDescriptor(uri, "text/*", null)
                // A null descriptor throws a NullPointerException here, which neither catch
                // handles, so it propagates to the caller.
                stream = descr!!.createInputStream()
                val reader = InputStreamReader(stream, "UTF-8")

                // Got it...  copy the stream into a local string and return it.
                val builder = StringBuilder(128)
                val buffer = CharArray(8192)
                var len: Int
                // read returns -1 at end of stream, ending the loop; each pass appends only the
                // len chars actually read.
                while (reader.read(buffer).also { len = it } > 0) {
                    builder.append(buffer, 0, len)
                }
                return builder.toString()
            } catch (e: FileNotFoundException) {
                // Unable to open content URI as text...  not really an
                // error, just something to ignore.
            } catch (e: IOException) {
                // Something bad has happened.
                Log.w("ClippedData", "Failure loading text", e)
                // A read failure returns the exception text as the clipboard content rather than
                // throwing.
                return e.toString()
            } finally {
                // Runs on every exit path, including the early returns above, so the stream is
                // closed once opened.
                if (stream != null) {
                    try {
                        stream!!.close()
                    } catch (e: IOException) {
                    }
                }
            }

            // If we couldn't open the URI as a stream, then the URI itself
            // probably serves fairly well as a textual representation.
            return uri.toString()
        }

        // Finally, if all we have is an Intent, then we can just turn that
        // into text.  Not the most user-friendly thing, but it's something.
        val intent: Intent? = item.intent
        // An item with no text, URI or intent yields an empty string.
        return if (intent != null) intent.toUri(Intent.URI_INTENT_SCHEME) else ""
    }
}
