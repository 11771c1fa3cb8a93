/*
 * Recursively turns org.json objects and arrays into plain Kotlin maps and lists. convertObject
 * and convertArray call each other for every nested JSONObject or JSONArray. Other values,
 * including JSONObject.NULL, are stored unchanged.
 */
package vng.com.vn.trueid

import org.json.JSONArray
import org.json.JSONObject

class JsonConverters {

    companion object {

        fun convertObject(jsonObject: JSONObject): Map<String, Any> {
            // A HashMap keeps no key order, so iterating the result may not follow the order of
            // the JSON text.
            val map = HashMap<String, Any>()

            val keys = jsonObject.keys()

            while (keys.hasNext()) {
                val key = keys.next()
                var value = jsonObject.get(key)

                if (value is JSONArray)
                    value = convertArray(value)
                else if (value is JSONObject)
                    value = convertObject(value)

                map[key] = value;
            }

            return map;
        }

        fun convertArray(jsonArray: JSONArray): List<Any> {
            val list = ArrayList<Any>()
            val max = jsonArray.length()

            for (index in 0 until max) {
                var value = jsonArray.get(index)

                if (value is JSONArray)
                    value = convertArray(value)
                else if (value is JSONObject)
                    value = convertObject(value)

                list.add(value)
            }

            return list
        }
    }

}
