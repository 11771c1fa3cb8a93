/*
 * Callback interface that receives a FaceResult through a single completion method.
 */
package vng.com.vn.trueid

import vng.com.vn.trueid.models.FaceResult

interface FaceIDListener {
    fun completion(result: FaceResult)
}
