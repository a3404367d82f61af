/*
 * Streams the rows of a SQL query as an RxJava Observable, each row wrapped so its columns can be
 * looked up by upper-cased label. The query extension opens the statement and result set, then
 * hands the set to withSubscriber, which builds the label map once, emits one wrapper per row and
 * then completes.
 */
package io.symeza.workflows.commons.database

import rx.Observable
import rx.Subscriber
import java.sql.Connection
import java.sql.ResultSet

//////////////////////////
// Database Utilities
/////////////////////////

fun Connection.executeCaseInsensitiveQuery(query :String) : Observable<ResultSet> = Observable.create<ResultSet> { subscriber ->
    this.prepareStatement(query).use { stmt ->
        stmt.executeQuery().use { results ->
            results.withSubscriber(subscriber)
        }
    }
}

/**
 * Rows are emitted synchronously while the caller's use blocks keep the statement open, and those
 * blocks close it once this returns.
 */
fun ResultSet.withSubscriber(subscriber: Subscriber<in ResultSet>) {
    try {
        val columns = cacheColumnNamesAndIndices()

        while (next()) {
            subscriber.onNext(this.toCaseInsensitive(columns))
        }
        subscriber.onCompleted()
    } catch (err: Throwable) {
        subscriber.onError(err)
    }
}

/**
 * Maps upper-cased labels to 1-based JDBC indices, so columns id and Name give {ID=1, NAME=2}.
 * With duplicate labels, toMap keeps the later index.
 */
private fun ResultSet.cacheColumnNamesAndIndices() =
        (1..metaData.columnCount).map { metaData.getColumnLabel(it).toUpperCase() to it }.toMap()

fun ResultSet.toCaseInsensitive(columns: Map<String, Int>): ResultSet {
    return CaseInsensitiveResultSet(this, columns)
}
