/*
 * Builds, once per process, an SSLSocketFactory that trusts only two certificates embedded as PEM
 * text, and exposes it through the companion's sslSocketFactory. The companion's init block runs
 * on first access. It loads the certificates into an empty in-memory KeyStore, derives trust
 * managers from it, installs Conscrypt as the top security provider when available, and then
 * creates a TLS SSLContext. When Conscrypt is not used and the default protocols lack TLSv1.2, the
 * factory is wrapped in Tls12SocketFactory. Setup failures are rethrown as AssertionError, which
 * aborts the companion's initialization instead of returning without a factory.
 */
package unnamed

import android.os.Build
import org.conscrypt.Conscrypt
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.charset.Charset
import java.security.KeyStore
import java.security.Security
import java.security.cert.CertificateFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

class PinnedSslSocketFactory {
    /**
     * True only on API 23 or later when Conscrypt reports that it is available. The SDK check runs
     * first and short-circuits the Conscrypt call on older devices.
     */
    private fun useConscrypt(): Boolean {
        val isConscryptAvailable = (Build.VERSION.SDK_INT >= 23 && Conscrypt.isAvailable())
        return isConscryptAvailable
    }
    companion object {
        /**
         * Declared before the init block so that it is already constructed when init calls
         * useConscrypt on it, because Kotlin runs companion initializers in source order.
         */
        val instance = PinnedSslSocketFactory()
        /**
         * Assigned only inside the init block, and possibly replaced there by the wrapper. The
         * first read of it is what triggers the whole setup.
         */
        lateinit var sslSocketFactory: SSLSocketFactory private set

        init {
            try {
                // Create a KeyStore containing our trusted CAs
                val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
                // Loading with a null stream creates an empty keystore. A KeyStore must be loaded
                // before setCertificateEntry accepts entries.
                keyStore.load(null, null)

                // RapidSSL certificate
                val certificateFactory: CertificateFactory = CertificateFactory.getInstance("X.509")
                val caInput: InputStream = ByteArrayInputStream("-----BEGIN CERTIFICATE-----\nMIIEMzCCAxugAwIBAgIDCJXsMA0GCSqGSIb3DQEBCwUAMEcxCzAJBgNVBAYTAlVTMRYwFAYDVQQKEw1HZW9UcnVzdCBJbmMuMSAwHgYDVQQDExdSYXBpZFNTTCBTSEEyNTYgQ0EgLSBHMzAeFw0xNTExMjgyMzQ2MTFaFw0xNzExMzAxNTE2MzJaMBkxFzAVBgNVBAMMDioucGxhdG9hcHAuY29tMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA3r4JcuKF7s2HHBaGJAxA83E7Ar1xulfJW5qmGQarWVvjjFi/ywTQkC7N8ecB7deWJ6HoorANzSJ/VFuP25BOsOR3luOJJp3/QYADCA/FDi0KDURTLcq+o2W51riwpLoFlIM7Weh1pfsBMrIehqTN84dQciFzMrYZFJtmai7AavJKRQ4YAu8HfQ9vtiVFxzh5t8quwVCd2ATAFkXCgC8+T5lGss7ZMsn66u6RvgEUtk6OpcaftqL+gQX7C0ibEfd2Mrx3IZMu9qMOk5Xms+H91+esS2HR3K8/cN4T23ciFn2oz5kVpYicoXrl6mPsntyS2sB640vWdJOQ0qrbiY8O/wIDAQABo4IBVDCCAVAwHwYDVR0jBBgwFoAUw5zz/NNGCDS7zkZ/oHxb8+IIy1kwVwYIKwYBBQUHAQEESzBJMB8GCCsGAQUFBzABhhNodHRwOi8vZ3Yuc3ltY2QuY29tMCYGCCsGAQUFBzAChhpodHRwOi8vZ3Yuc3ltY2IuY29tL2d2LmNydDAOBgNVHQ8BAf8EBAMCBaAwHQYDVR0lBBYwFAYIKwYBBQUHAwEGCCsGAQUFBwMCMCcGA1UdEQQgMB6CDioucGxhdG9hcHAuY29tggxwbGF0b2FwcC5jb20wKwYDVR0fBCQwIjAgoB6gHIYaaHR0cDovL2d2LnN5bWNiLmNvbS9ndi5jcmwwDAYDVR0TAQH/BAIwADBBBgNVHSAEOjA4MDYGBmeBDAECATAsMCoGCCsGAQUFBwIBFh5odHRwczovL3d3dy5yYXBpZHNzbC5jb20vbGVnYWwwDQYJKoZIhvcNAQELBQADggEBAFuSidnrVDbWF9sif1+GnaqZXeqFtVQGGY0UmvTOfoVipiSQHacLwG+WkYhlcIiYSzZJN8QrshvHyzaEPuvNlABgp3xlrZLzdmYBw89DvLSzSj3aLZEPIZz6+4GPT8moIuzDS2EqlEc+tRgAWNuT6/hVKOgLC7Zhj1vh2syUTd9V7ahqk4JGxQD1eLF1zNSyRnUUzXRVxE6lgMGhuwINj5IPrl8Vgg2SemkF588kfCn+mHvgdXmCWXXVjrD01/AEyEFQJVESfs+o+cga19SZm9Tg6Sa5F20pcmNj5GsQCSMvUDfboYj5Yo1d6GlNZJVLFdGLbh9XEG/4XVxCmsFOGoc=\n-----END CERTIFICATE-----".toByteArray(Charset.forName("UTF-8")))
                // generateCertificate parses the PEM block. A malformed block throws a
                // CertificateException, which the catch below converts.
                val rapidCA = certificateFactory.generateCertificate(caInput)
                keyStore.setCertificateEntry("rapidSSL", rapidCA)

                // Second CA certificate
                val certificateFactory2: CertificateFactory = CertificateFactory.getInstance("X.509")
                val caInput2 = ByteArrayInputStream("-----BEGIN CERTIFICATE-----\nMIIFwjCCA6qgAwIBAgICEAAwDQYJKoZIhvcNAQELBQAwbDELMAkGA1UEBhMCVVMx\nEzARBgNVBAgMCkNhbGlmb3JuaWExEzARBgNVBAoMClBsYXRvIFRlYW0xFjAUBgNV\nBAsMDVBsYXRvIFRlYW0gQ0ExGzAZBgNVBAMMElBsYXRvIFRlYW0gUm9vdCBDQTAe\nFw0xNjEyMTkwMTI4MjJaFw0yNjEyMTcwMTI4MjJaMHQxCzAJBgNVBAYTAlVTMRMw\nEQYDVQQIDApDYWxpZm9ybmlhMRMwEQYDVQQKDApQbGF0byBUZWFtMRYwFAYDVQQL\nDA1QbGF0byBUZWFtIENBMSMwIQYDVQQDDBpQbGF0byBUZWFtIEludGVybWVkaWF0\nZSBDQTCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoCggIBAMbPH1G/YWWk9Q9V\nKa+Bp0inEhhQG0cUu7d67oJUAqq6KYxL8Zrz9lusmwHx614ooahS88PoSJshyT+X\nehBytgCUenctSYQx9fcafwy7mCQ8w828/ipUXFb4Emn53bJP56x2zLbsrjSY94f/\naU4KUUquraSD3ZyYRCOdu38n6VKC8MpVXldjkuK/kyYR1E0xPaNdTjLHEbKOBE9u\nNCu66Xc+ZbqUU87r5446Uxie/kOQy0r7wsEG0ozXGM01023oSUEKFM9CNxLZF2x+\n4xz4KeMFe+G0pCXzZlP/jaTFOn8MzociZcS52d998kq/aNr2KTWP54UbTWJiFQZz\nxiwHpXP4DMLxVUNCGX6fv7F8PH3KNVAWosPaBgNUCGA5/cvVQNuV4vnjm1b4+g9F\n2h4T8lpv9O5KD25zjeyI/TSjjRdJePIy3QSnDLi28TdW3kyB3xY9nTqLpXVHaolH\ncSik34G4nb0/Pg5JQIHcF8blQMmaVDGR9Am4sTPT7ZhvLTtpOCfn9T3wae3VlrQN\nG/m7rETE+DQn8Z71MAaFe/3RkC98Ry5/KRF6ux0FSYo3Cpb0mn2szAFErgXOWYsh\nqvn98wXsmaNpeqyNTX0vr5Ws+tF0/pmRASBbZGMmcd91uZ+YuA0TyIIo0NW1sVOW\n2+lmd1gJiMVCvPIiL1tRNhmS+9efAgMBAAGjZjBkMB0GA1UdDgQWBBRkvNDUpPpB\n9jPZFzfHJKxQBjWfljAfBgNVHSMEGDAWgBTnudpy7xxXG5Q6DL0f+FnG/92QVzAS\nBgNVHRMBAf8ECDAGAQH/AgEAMA4GA1UdDwEB/wQEAwIBhjANBgkqhkiG9w0BAQsF\nAAOCAgEAQQZ4IHssTCFKDofKYTbHK3F9IxOwLI+8ZmdgOZSSG4wk+OF1LckVApei\n+uIItCIFkLkBHuLDIIjSGgg1mOYW0yCZny98FDNeVJKN3AuizaG7hxn4vXjGVgI0\nf34hQlu6iKHOe61rYhlm5QE4DNAt+gQZ5sYVXAVf/sMgxZxH2SiHJXBO8lcxdc6h\nPapir0tobbeo7YPanBzu7hHdh0T55mzCLNpy+jvRJTak5ypy3a1Nx3rOACFZ9dbD\nyvvFpyaAVKPIHuLn14lPz8NSRziZzWnklCnBAzXgQ5bfLuJwtSbXZ61LeuOTBAyD\nqGOoJgbHactLcmh9r9RZxmbCpCJxsxM78WNBVtWOAFldzPzrjyesqX3h2ubj60Z8\ns46krudBE5V+akJG5ApJ7HuPTplJLUH6akLupji7GDAosSVJSB6/P8rAR+jPNRnq\nAsUPtb4yOClMapmK/+aqcVrn1kGCRx2h+f1tvkCo96kSmC2cSDnFb3W2bQkpBq/P\nzRPCafA/owIP965GfGiSSJSwsMqYgRCbjI0VamnHcmsduD7yEDxvmuthuBBs4g97\nrZoQ51wLLuUvWy+tWTWurXgE0EUI800hQAv5OXYcGy5q+ly0TPpZj1pIxf4o0+4l\ng31nTyb7w2B4X9KyrJRGyyxTHWt+9wuNXZyacGAATcbXjcOpuIg=\n-----END CERTIFICATE-----\n".toByteArray(Charset.forName("UTF-8")))
                val customCa = certificateFactory2.generateCertificate(caInput2)
                // The two aliases only need to differ; reusing an alias would overwrite the first
                // entry.
                keyStore.setCertificateEntry("platoCA", customCa)

                // Create a TrustManager that trusts the CAs in our KeyStore
                val tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm()
                val tmf = TrustManagerFactory.getInstance(tmfAlgorithm)
                // Trust managers built from this keystore accept chains anchored at these two
                // entries only, not at the system CA store.
                tmf.init(keyStore)

                val isConscrypt = instance.useConscrypt()
                if (isConscrypt) {
                    // Inserting at position 1 makes Conscrypt the most preferred provider for the
                    // whole process. It must happen before SSLContext.getInstance below so that
                    // the lookup resolves to Conscrypt.
                    Security.insertProviderAt(Conscrypt.newProvider(), 1)
                }

                // Create an SSLContext that uses our TrustManager
                val sslContext = SSLContext.getInstance("TLS")
                // Null key managers mean no client certificate is offered. A null SecureRandom
                // lets the provider choose its default.
                sslContext.init(null, tmf.trustManagers, null)

                sslSocketFactory = sslContext.socketFactory

                // Applies only on the non-Conscrypt path. For example, default protocols of
                // [TLSv1, TLSv1.1] lack TLSv1.2 and trigger the wrapper, while a list that
                // contains TLSv1.2 keeps the plain factory.
                if (!isConscrypt) {
                    val defaultSSLParameters = sslContext.defaultSSLParameters
                    val protocols = defaultSSLParameters.protocols
                    val isTlsAvailable = protocols.contains("TLSv1.2")
                    if (!isTlsAvailable) {
                        sslSocketFactory = Tls12SocketFactory(sslSocketFactory)
                    }
                }
            } catch (e: Exception) {
                // Wrapping every setup exception in an Error makes the first access to the
                // companion throw, so later reads of sslSocketFactory fail as well instead of
                // seeing an uninitialized value.
                throw AssertionError(e)
            }
        }
    }
}
