/*
 * Queries the contacts provider's phone table once for names containing the query. It collects
 * name and number pairs, removes duplicate numbers and puts exact name matches first.
 */
package com.calvirio.assistant.commands

import android.content.Context
import android.provider.ContactsContract

object ContactResolver {
    /**
     * 연락처에서 이름에 query 가 부분 일치하는 모든 번호를 돌려준다.
     * 정확히 일치하는 것이 맨 앞에 오도록 정렬.
     */
    fun resolve(context: Context, query: String): List<ContactHit> {
        // If the provider returns a null cursor, this list stays empty and an empty result is
        // returned.
        val out = mutableListOf<ContactHit>()
        context.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
            ),
            "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} LIKE ?",
            arrayOf("%$query%"),
            null
        )?.use { c ->
            val nameIdx = c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
            val numIdx = c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)
            while (c.moveToNext()) {
                val name = c.getString(nameIdx) ?: continue
                // Rows without a name or number are skipped. Numbers keep only digits and '+', so
                // "010-1234-5678" becomes "01012345678".
                val number = c.getString(numIdx)?.replace(Regex("[^0-9+]"), "") ?: continue
                out.add(ContactHit(name, number))
            }
        }
        // distinctBy keeps the first row for each number. The stable Boolean sort moves exact
        // matches forward and otherwise keeps the provider's order.
        return out.distinctBy { it.phoneNumber }
            .sortedByDescending { it.name == query } // 정확히 일치 우선
    }
}
