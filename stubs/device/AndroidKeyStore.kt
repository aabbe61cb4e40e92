/*
 * Stand-in for the device's Android Keystore, the "AndroidKeyStore" provider that Android installs
 * in every app process; Robolectric has none. Keys live in this process. Each EC key that
 * KeyGenParameterSpec asks for gets a chain of two certificates: the key's own, carrying the
 * attestation challenge in a key-description extension, signed by an attestation root made once
 * per process. KeyInfo reports the keys as inside secure hardware, as on a device with a TEE.
 * The host calls install(), as Android does at process start.
 */
package device

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.Key
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1Enumerated
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class AndroidKeyStore : Provider("AndroidKeyStore", "1.0", "Android Keystore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", Generator::class.java.name)
        put("KeyFactory.EC", Factory::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineContainsAlias(alias: String) = alias in entries
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.first
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.second
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.second?.first()
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = alias in entries
        override fun engineIsCertificateEntry(alias: String) = false
        /**
         * Android's keystore gives the entry's creation date here.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { it.value.second.first() == cert }?.key

        // Keys enter only through the generator, as hardware-bound keys do.
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?): Unit =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?): Unit =
            throw UnsupportedOperationException()
        /**
         * Throws, where Android's keystore stores trusted certificate entries.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate): Unit =
            throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?): Unit =
            throw UnsupportedOperationException()
    }

    class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // A spec of another type fails here with ClassCastException, where Android's generator
            // throws InvalidAlgorithmParameterException.
            spec = params as KeyGenParameterSpec
        }

        override fun initialize(keysize: Int, random: SecureRandom?): Unit =
            throw UnsupportedOperationException("KeyGenParameterSpec required")

        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "not initialized" }
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(spec.algorithmParameterSpec) }.generateKeyPair()
            // Both authorization lists stay empty, unlike a device's attestation, which lists the
            // key's properties in them.
            val description = DERSequence(
                arrayOf<ASN1Encodable>(
                    ASN1Integer(200), ASN1Enumerated(1), ASN1Integer(200), ASN1Enumerated(1),
                    DEROctetString(spec.attestationChallenge ?: ByteArray(0)), DEROctetString(ByteArray(0)),
                    DERSequence(), DERSequence(),
                ),
            )
            val leaf = certificate("CN=Android Keystore Key", pair.public, description)
            entries[spec.keystoreAlias] = pair.private to arrayOf(leaf, rootCertificate)
            return pair
        }
    }

    class Factory : KeyFactorySpi() {
        override fun <T : KeySpec> engineGetKeySpec(key: Key, keySpec: Class<T>): T {
            val alias = entries.entries.firstOrNull { it.value.first == key }?.key
            if (alias == null || keySpec != KeyInfo::class.java) throw InvalidKeySpecException()
            // Every key gets the same KeyInfo, 256 bits, signing and SHA-256, whatever its spec
            // asked, while Android reports each key's own properties.
            return keySpec.cast(
                KeyInfo(
                    alias, true, KeyProperties.ORIGIN_GENERATED, 256, null, null, null,
                    KeyProperties.PURPOSE_SIGN, arrayOf(), arrayOf(), arrayOf(KeyProperties.DIGEST_SHA256), arrayOf(),
                    false, 0, 0, false, false, false, false, false, false,
                    KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT, -1,
                ),
            )
        }

        override fun engineGeneratePublic(keySpec: KeySpec): PublicKey = throw InvalidKeySpecException()
        override fun engineGeneratePrivate(keySpec: KeySpec): PrivateKey = throw InvalidKeySpecException()
        override fun engineTranslateKey(key: Key): Key = throw UnsupportedOperationException()
    }

    companion object {
        /**
         * Entries are lost when the process ends, while a device's keys persist across restarts.
         */
        private val entries = HashMap<String, Pair<PrivateKey, Array<Certificate>>>()
        private val root: KeyPair by lazy {
            KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        }
        /**
         * The chain ends at this self-made root, not at Google's attestation root as on a device,
         * so checks pinned to that root fail.
         */
        private val rootCertificate: X509Certificate by lazy { certificate("CN=Attestation Root", root.public, null) }

        private fun certificate(subject: String, key: PublicKey, description: DERSequence?): X509Certificate {
            val now = System.currentTimeMillis()
            val builder = JcaX509v3CertificateBuilder(
                X500Name("CN=Attestation Root"), BigInteger.valueOf(now), Date(now), Date(now + 3_650L * 86_400_000),
                X500Name(subject), key,
            )
            if (description != null) builder.addExtension(ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17"), false, description)
            return JcaX509CertificateConverter().getCertificate(
                builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(root.private)),
            )
        }

        @JvmStatic
        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStore())
        }
    }
}
