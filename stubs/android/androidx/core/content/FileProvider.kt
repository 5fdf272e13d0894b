// Stand-in for androidx.core's FileProvider (served only as an AAR): shares files under the app's
// cache directory, the one root that res/xml/file_paths names ("cache"), as content:// Uris.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import java.io.File

open class FileProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val relative = file.canonicalFile.relativeTo(context.cacheDir.canonicalFile)
            require(!relative.path.startsWith("..")) { "$file is outside the cache root" }
            return Uri.Builder().scheme("content").authority(authority).path("cache/" + relative.path).build()
        }
    }
}
