package com.belrilix.app.data

import com.belrilix.app.data.server.Server

/** [base] if no server has that name, otherwise the first free `base 2`, `base 3`, … */
internal fun uniqueServerName(base: String, existing: List<Server>): String {
    val taken = existing.map { it.name }.toSet()
    if (base !in taken) return base
    return generateSequence(2) { it + 1 }.map { "$base $it" }.first { it !in taken }
}
