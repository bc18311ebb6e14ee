/*
 * Keeps a crash-safe journal for renaming an album folder, so that album metadata, created-album
 * records and cover choices follow the folder to its new path. prepare checks that the source
 * exists and the target does not, takes a metadata snapshot, writes an unconfirmed record and
 * holds a BackupReadOnly lease. After the caller renames the folder, finish confirms the record,
 * rebases the three stores and deletes the record; release must then end the rename. On a later
 * start, recover reads any leftover record and either drops it or completes the rebase. All public
 * entry points synchronize on one lock.
 */
package app.iso.gk.utils

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.system.Os
import android.util.AtomicFile
import org.json.JSONObject
import java.io.Closeable
import java.io.File
import java.io.IOException

object AlbumRenameRecovery {
    /**
     * sourceUri and targetUri are document-tree URI strings; identity holds the source's device
     * and inode and is set only when no source URI is given.
     */
    data class Ticket(
        val old:String,
        val next:String,
        val sourceUri:String?,
        val targetUri:String?,
        val identity:String?
    )
    private val lock=Any()
    /**
     * Keyed by the record file's absolute path, so there is one entry per files directory; an
     * entry blocks prepare and recover until release.
     */
    private val active=mutableSetOf<String>()
    private val leases=mutableMapOf<String,Closeable>()
    private fun file(context: Context)=File(context.filesDir,"album-rename-recovery.json")
    private fun key(context: Context)=file(context).absolutePath
    /**
     * Null URIs are stored as JSON null so that optionalString reads them back as null.
     */
    private fun encode(ticket:Ticket,confirmed:Boolean)=JSONObject()
        .put("version",1)
        .put("old",ticket.old)
        .put("next",ticket.next)
        .put("confirmed",confirmed)
        .put("sourceUri",ticket.sourceUri?:JSONObject.NULL)
        .put("targetUri",ticket.targetUri?:JSONObject.NULL)
        .put("identity",ticket.identity?:JSONObject.NULL)

    // Writes the record atomically, syncs it and reads it back to verify
    private fun write(context: Context,value:JSONObject){
        val storage=AtomicFile(file(context))
        val bytes=value.toString().toByteArray(Charsets.UTF_8)
        var output=storage.startWrite()
        // The sync runs before finishWrite so the bytes are on disk before the file is published;
        // on failure, failWrite discards the partial file and the error is rethrown.
        try{output.write(bytes);output.fd.sync();storage.finishWrite(output)}
        catch(error:Exception){storage.failWrite(output);throw error}
        check(storage.readFully().contentEquals(bytes)){"Could not verify folder rename recovery record"}
    }

    private fun clear(context: Context){
        AtomicFile(file(context)).delete()
        // Both the file and AtomicFile's ".bak" copy must be gone, or recover would treat the
        // record as still pending.
        check(!file(context).exists()&&!File(file(context).path+".bak").exists()){"Could not finish folder rename recovery"}
    }

    // Checks whether the folder exists, through its document URI when one is given, else through the file path
    private fun exists(context: Context,path:String,uri:String?):Boolean{
        if(uri!=null){
            val target=Uri.parse(uri)
            val documentId=DocumentsContract.getDocumentId(target)
            // A null parent means the document is a storage root, which cannot be checked by
            // listing its siblings.
            val parentId=FolderRenamePaths.parentDocumentId(documentId)
                ?:error("Cannot recover a storage root rename")
            val children=DocumentsContract.buildChildDocumentsUriUsingTree(target,parentId)
            var found=false
            context.contentResolver.query(
                children,
                arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID,DocumentsContract.Document.COLUMN_MIME_TYPE),
                null,null,null
            ).use{cursor->
                if(cursor==null)throw IOException("Folder access is unavailable; rename recovery was retained")
                while(cursor.moveToNext()){
                    // Matches the folder by document ID among its parent's children; a match that
                    // is not a directory fails instead of counting as found.
                    if(cursor.getString(0)==documentId){
                        check(cursor.getString(1)==DocumentsContract.Document.MIME_TYPE_DIR){"Rename recovery target is not a folder"}
                        found=true
                    }
                }
            }
            return found
        }
        val folder=File(path)
        // An unreadable parent throws rather than returning false, so a missing permission is
        // never taken to mean the folder is gone.
        check(folder.parentFile?.canRead()==true){"Folder access is unavailable; rename recovery was retained"}
        if(folder.exists()){
            check(folder.isDirectory){"Rename recovery target is not a folder"}
            return true
        }
        return false
    }

    private fun identity(path:String):String{
        val stat=Os.stat(path)
        // For example, "64768:1234". A rename within one file system keeps the inode, so a
        // different value means another folder now sits at the path.
        return "${stat.st_dev}:${stat.st_ino}"
    }

    fun prepare(
        c: Context,old:String,next:String,
        sourceUri:Uri?=null,targetUri:Uri?=null
    ):Ticket=synchronized(lock){
        BackupReadOnly.requireWritable()
        check(key(c)!in active){"Another folder rename is still finishing"}
        val lease=BackupReadOnly.beginFolderRename()
        var keep=false
        try{
            // Only one record file exists, so any leftover record is finished or rolled back
            // before a new one is written.
            recoverLocked(c)
            check(old!=next&&
                exists(c,old,sourceUri?.toString())&&
                !exists(c,next,targetUri?.toString())){
                    "Folder changed before rename; refresh and try again"
                }
            AlbumMetadataOwner.snapshot(c)
            val ticket=Ticket(
                old,next,sourceUri?.toString(),targetUri?.toString(),
                if(sourceUri==null)identity(old)else null
            )
            write(c,encode(ticket,false))
            // Setting keep stops the finally block from closing the lease, which stays held until
            // release.
            active.add(key(c));leases[key(c)]=lease;keep=true
            ticket
        }finally{if(!keep)lease.close()}
    }

    fun finish(c: Context,ticket:Ticket,actualNext:String,actualUri:Uri?=null)=synchronized(lock){
        BackupReadOnly.requireWritable()
        check(key(c)in active){"Folder rename is not active"}
        // Path renames must land exactly on the planned name, while URI renames accept the
        // provider's actual name.
        check(ticket.sourceUri!=null||actualNext==ticket.next){"Rename destination changed; record retained"}
        val final=ticket.copy(next=actualNext,targetUri=actualUri?.toString()?:ticket.targetUri)
        validateOutcome(c,final)
        // The record is confirmed before rebasing, so a crash during repair makes recover finish
        // the rebase instead of rolling it back.
        write(c,encode(final,true))
        repair(c,final)
    }

    /**
     * Does not delete the record. It must follow finish or a failed rename, or active keeps
     * blocking later calls.
     */
    fun release(c: Context){
        synchronized(lock){
            active.remove(key(c))
            leases.remove(key(c))?.close()
        }
    }

    fun recover(c: Context){
        synchronized(lock){
            // Skips recovery while this process has a rename in progress, or when no record or
            // backup exists.
            if(key(c)in active||
                (!file(c).exists()&&!File(file(c).path+".bak").exists()))return
            BackupReadOnly.beginFolderRename().use{recoverLocked(c)}
        }
    }

    private fun validateOutcome(context: Context,t:Ticket){
        check(!exists(context,t.old,t.sourceUri)&&exists(context,t.next,t.targetUri)){
            "Folder rename outcome is ambiguous; recovery record retained"
        }
        t.identity?.let{check(identity(t.next)==it){"Destination folder changed; recovery record retained"}}
    }

    private fun repair(context: Context,t:Ticket){
        // Validates again because recovery also reaches this point.
        validateOutcome(context,t)
        AlbumMetadataOwner.rebase(context,t.old,t.next)
        CreatedAlbums.rebase(context,t.old,t.next)
        AlbumCoverChoices.rebase(context,t.old,t.next)
        clear(context)
    }

    // Rolls back an unconfirmed record whose rename never happened, otherwise completes the rebase
    private fun recoverLocked(context: Context){
        val storage=AtomicFile(file(context))
        if(!file(context).exists()&&!File(file(context).path+".bak").exists())return
        BackupReadOnly.requireWritable()
        val json=JSONObject(String(storage.readFully(),Charsets.UTF_8))
        check(json.getInt("version")==1){"Unknown folder recovery version; record retained"}
        val t=Ticket(
            json.getString("old"),json.getString("next"),
            json.optionalString("sourceUri"),json.optionalString("targetUri"),
            json.optionalString("identity")
        )
        check(t.old.isNotBlank()&&t.next.isNotBlank()&&t.old!=t.next){"Invalid folder recovery record; retained"}
        val oldExists=exists(context,t.old,t.sourceUri)
        val nextExists=exists(context,t.next,t.targetUri)
        // Unconfirmed, with the source present and the target absent, means the rename never
        // happened, so the record is dropped without rebasing. Any state other than source gone
        // and target present then fails the check below, and the record is kept.
        if(!json.getBoolean("confirmed")&&oldExists&&!nextExists){
            t.identity?.let{check(identity(t.old)==it){"Source folder changed; recovery record retained"}}
            clear(context);return
        }
        check(!oldExists&&nextExists){"Folder rename outcome is ambiguous; recovery record retained"}
        t.identity?.let{check(identity(t.next)==it){"Destination folder changed; recovery record retained"}}
        repair(context,t)
    }

    /**
     * org.json's isNull is also true for a missing key, so an absent field reads as null.
     */
    private fun JSONObject.optionalString(name:String)=if(isNull(name))null else getString(name)
}
