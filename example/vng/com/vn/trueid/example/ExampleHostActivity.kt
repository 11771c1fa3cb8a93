/*
 * Reads the server's domain and authDomain from the starting intent, builds the library
 * configuration and a JSON UI config from them, then starts the verification flow with itself as
 * the listener. completion stores the result in a public field, where a caller can poll for it,
 * and prints its code, identity fields and decision.
 */
package vng.com.vn.trueid.example

import android.app.Activity
import android.os.Bundle
import vng.com.vn.trueid.TrueID
import vng.com.vn.trueid.TrueIDListener
import vng.com.vn.trueid.models.ConfigEndPoint
import vng.com.vn.trueid.models.ConfigInfo
import vng.com.vn.trueid.models.VerificationResult

/**
 * An example host app: it configures the library against the verification server whose address it
 * is started with, starts the flow and prints what its listener receives.
 */
class ExampleHostActivity : Activity(), TrueIDListener {
    /**
     * Null until completion runs; ExampleRun waits for this to become non-null.
     */
    var result: VerificationResult? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! throws during creation when either extra is missing, so whoever starts the
        // activity must supply both.
        val domain = intent.getStringExtra("domain")!!
        val authDomain = intent.getStringExtra("authDomain")!!
        // The app id and secret are the same literals ExampleRun's VerificationServer is built
        // with, and both addresses appear again in the ConfigEndPoint.
        val configInfo = ConfigInfo(domain, authDomain, "example-app", "example-secret", "", "", "", "", "",
            ConfigEndPoint(domain, authDomain))
        // stepVerification holds a JSON array encoded inside a string value, which is why its
        // inner quotes are escaped.
        val uiConfig = """{"stepVerification": "[\"FRONT\", \"BACK\"]", "imageConfirmation": false,
            "primaryColor": "#0A7D3E", "trueidWatermark": false}"""
        TrueID.configure(this, configInfo, uiConfig)
        TrueID.start(this, this)
    }

    override fun completion(cardInfo: VerificationResult) {
        result = cardInfo
        println("TrueID result: code ${cardInfo.code} ${cardInfo.errorMesssage}")
        println("  id: ${cardInfo.idInfo?.idNumber} ${cardInfo.idInfo?.fullname} born ${cardInfo.idInfo?.dob}")
        println("  decision: ${cardInfo.decision}, liveness: ${cardInfo.livenessCheck}, request ${cardInfo.requestId}")
    }
}
