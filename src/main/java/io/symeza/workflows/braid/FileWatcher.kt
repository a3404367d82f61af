/*
 * Watches a single file by watching its parent directory for create, modify and delete events,
 * keeping only those for that file's name and pairing each event kind with the File.
 */
package io.symeza.workflows.braid

import java.io.File

import org.slf4j.LoggerFactory

import rx.Observable
import rx.fileutils.FileSystemEventKind
import rx.fileutils.FileSystemEventKind.ENTRY_CREATE
import rx.fileutils.FileSystemEventKind.ENTRY_DELETE
import rx.fileutils.FileSystemEventKind.ENTRY_MODIFY
import rx.fileutils.FileSystemWatcher

/**
 * this is a bit ugly but necessary since the file watcher only watches folders
 */
object FileWatcher {
  private val log = LoggerFactory.getLogger(FileWatcher::class.java)

  fun watch(filePath: String) : Observable<Pair<FileSystemEventKind, File>> {
    // Making the path absolute ensures a bare name such as "cert.pem" still has a parent directory
    // to watch.
    val file = File(filePath).absoluteFile
    return watch(file)
  }

  fun watch(file: File) : Observable<Pair<FileSystemEventKind, File>> {
    log.info("setting up file watch for $file")
    val fileName = file.name
    val parentDir = file.parentFile
    val builder = FileSystemWatcher.newBuilder()
    builder.addPath(parentDir.toPath(), ENTRY_CREATE, ENTRY_MODIFY, ENTRY_DELETE)
    return builder
        .build()
        .filter {
          // Keeps only events whose path string equals the file's bare name, dropping those for
          // sibling files.
          it.path.toString() == fileName
        }
        .map { it.fileSystemEventKind to file }
  }
}
