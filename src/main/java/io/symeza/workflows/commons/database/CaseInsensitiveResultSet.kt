package io.symeza.workflows.commons.database

import java.math.BigDecimal
import java.sql.ResultSet
import java.sql.SQLException

/**
 * Looks columns up by their upper-cased label in the cached map; everything else goes to the
 * wrapped result set.
 */
class CaseInsensitiveResultSet(
    private val resultSet: ResultSet,
    private val columns: Map<String, Int>
) : ResultSet by resultSet {

    override fun findColumn(columnLabel: String): Int =
        columns[columnLabel.toUpperCase()] ?: throw SQLException("unknown column $columnLabel")

    override fun getString(columnLabel: String): String? = resultSet.getString(findColumn(columnLabel))

    override fun getInt(columnLabel: String): Int = resultSet.getInt(findColumn(columnLabel))

    override fun getLong(columnLabel: String): Long = resultSet.getLong(findColumn(columnLabel))

    override fun getBigDecimal(columnLabel: String): BigDecimal? = resultSet.getBigDecimal(findColumn(columnLabel))
}
