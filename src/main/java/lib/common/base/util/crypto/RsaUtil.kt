package lib.common.base.util.crypto

import android.util.Base64
import java.security.KeyFactory
import java.security.spec.PKCS8EncodedKeySpec
import javax.crypto.Cipher

object RsaUtil {
    /** One Base64 RSA block decrypted with a Base64 PKCS#8 private key; throws when either is not valid. */
    @JvmStatic
    fun decrypt(cipherChunk: String, privateKey: String): String {
        val keySpec = PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT))
        val key = KeyFactory.getInstance("RSA").generatePrivate(keySpec)
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.DECRYPT_MODE, key)
        return String(cipher.doFinal(Base64.decode(cipherChunk, Base64.DEFAULT)), Charsets.UTF_8)
    }
}
