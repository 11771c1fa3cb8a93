/*
 * Empty Gson TypeToken subclass whose captured type is String[], for deserialising string arrays.
 */
package vng.com.vn.trueid;

import com.google.gson.reflect.TypeToken;

public final class StringArrayTypeToken extends TypeToken<String[]> {
}
