// Stand-in (not app code) for Android's own androidx library, which the registries here do not serve.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import org.xmlpull.v1.XmlPullParser
import java.io.File

/**
 * Stand-in for androidx.core.content.FileProvider: shares app files as content:// URIs under the
 * roots of its android.support.FILE_PROVIDER_PATHS meta-data (files-path and cache-path).
 */
open class FileProvider : ContentProvider() {
    override fun onCreate() = true

    override fun getType(uri: Uri): String =
        if (uri.lastPathSegment.orEmpty().endsWith(".csv")) "text/csv" else "application/octet-stream"

    /**
     * Always opens read-only whatever mode is, unlike androidx, which honours mode.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileFor(context!!, uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val f = fileFor(context!!, uri)
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>(f.name, f.length())) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("lecture seule")
    /**
     * Returns 0 here, unlike androidx, which throws UnsupportedOperationException for updates.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    /**
     * Deletes nothing and returns 0, unlike androidx, which deletes the file and returns 1 on
     * success.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

    companion object {
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            // Takes the first matching root in XML order, unlike androidx, which uses the longest
            // matching root path.
            val (name, root) = roots(context, authority).entries.firstOrNull { path.startsWith(it.value.canonicalPath + File.separator) }
                ?: throw IllegalArgumentException("Aucune racine configurée pour $path")
            return Uri.Builder().scheme("content").authority(authority).appendPath(name)
                .appendEncodedPath(Uri.encode(path.removePrefix(root.canonicalPath + File.separator), "/")).build()
        }

        private fun fileFor(context: Context, uri: Uri): File {
            val root = roots(context, uri.authority!!)[uri.pathSegments.first()] ?: throw IllegalArgumentException("$uri")
            return File(root, uri.pathSegments.drop(1).joinToString(File.separator))
        }

        private fun roots(context: Context, authority: String): Map<String, File> {
            val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("Fournisseur inconnu : $authority")
            val xml = info.loadXmlMetaData(context.packageManager, "android.support.FILE_PROVIDER_PATHS")
                ?: throw IllegalArgumentException("Chemins absents pour $authority")
            val roots = linkedMapOf<String, File>()
            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                if (xml.eventType != XmlPullParser.START_TAG) continue
                val base = when (xml.name) { "files-path" -> context.filesDir; "cache-path" -> context.cacheDir; else -> continue }
                roots[xml.getAttributeValue(null, "name")] = File(base, xml.getAttributeValue(null, "path") ?: "")
            }
            return roots
        }
    }
}
