/*
 * Stands in for the missing Session.setPIN / Session.initPIN of the PKCS#11 wrapper
 * (org.xipki.iaik:sunpkcs11-wrapper, whose JDK native layer has no C_SetPIN or C_InitPIN): calls those
 * two functions of the already loaded PKCS#11 module (the smart card driver) through JNA.
 */
package stubs.pkcs11;

import java.nio.charset.StandardCharsets;
import java.util.function.LongFunction;

import com.sun.jna.Function;
import com.sun.jna.NativeLibrary;
import com.sun.jna.NativeLong;

/**
 * C_SetPIN and C_InitPIN on a session handle of a PKCS#11 module. The module must be the file
 * the session was opened with: loading the same path again reaches the same module instance, so
 * its C_Initialize state and session handles are shared.
 */
public final class Pkcs11PinBridge {

    private Pkcs11PinBridge() {
    }

    /**
     * C_SetPIN: changes the PIN of the user logged in on the session (or the user PIN in a R/W public session).
     *
     * @param modulePath file path of the loaded PKCS#11 module
     * @param sessionHandle PKCS#11 session handle (R/W session)
     * @param oldPin current PIN
     * @param newPin new PIN
     * @param error makes the exception for a CK_RV other than CKR_OK
     * @throws E if C_SetPIN does not return CKR_OK
     */
    public static <E extends Exception> void setPIN(String modulePath, long sessionHandle, char[] oldPin, char[] newPin,
        LongFunction<E> error) throws E {
        final byte[] oldBytes = utf8(oldPin);
        final byte[] newBytes = utf8(newPin);
        check(function(modulePath, "C_SetPIN").invoke(NativeLong.class, new Object[] {new NativeLong(sessionHandle),
            oldBytes, new NativeLong(oldBytes.length), newBytes, new NativeLong(newBytes.length)}), error);
    }

    /**
     * C_InitPIN: sets the user PIN; the session must be logged in as security officer.
     *
     * @param modulePath file path of the loaded PKCS#11 module
     * @param sessionHandle PKCS#11 session handle (R/W SO session)
     * @param pin new user PIN
     * @param error makes the exception for a CK_RV other than CKR_OK
     * @throws E if C_InitPIN does not return CKR_OK
     */
    public static <E extends Exception> void initPIN(String modulePath, long sessionHandle, char[] pin,
        LongFunction<E> error) throws E {
        final byte[] bytes = utf8(pin);
        check(function(modulePath, "C_InitPIN").invoke(NativeLong.class, new Object[] {new NativeLong(sessionHandle),
            bytes, new NativeLong(bytes.length)}), error);
    }

    private static Function function(String modulePath, String name) {
        return NativeLibrary.getInstance(modulePath).getFunction(name);
    }

    private static <E extends Exception> void check(Object rv, LongFunction<E> error) throws E {
        final long code = ((NativeLong) rv).longValue();
        if (code != 0L) {
            throw error.apply(code);
        }
    }

    /** PKCS#11 PINs are CK_UTF8CHAR strings without terminator. */
    private static byte[] utf8(char[] pin) {
        return new String(pin).getBytes(StandardCharsets.UTF_8);
    }
}
