package lv.galrolia.util;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jgit.util.sha1.SHA1;
import org.eclipse.jgit.util.sha1.Sha1CollisionException;

/**
 * SHA-1 with collision detection (the "shattered" attack check of sha1dc), through JGit's pure
 * Java port.
 */
public class SHA1DC {

    private final SHA1 sha1 = SHA1.newInstance().setDetectCollision(true);

    private boolean collision;

    /**
     * Feeds a stream to its end into the digest. The stream is left open.
     *
     * @param inputStream data to digest
     * @throws IOException if reading fails
     */
    public void engineUpdate(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[8 * 1024];
        int n;
        while ((n = inputStream.read(buffer)) != -1) {
            sha1.update(buffer, 0, n);
        }
    }

    /**
     * Completes the digest.
     *
     * @return the SHA-1 digest, or null if a collision attack was detected (see {@link #isCollision()})
     */
    public byte[] engineDigest() {
        try {
            return sha1.digest();
        } catch (Sha1CollisionException e) {
            collision = true;
            return null;
        }
    }

    /**
     * @return true if the digested data carries a SHA-1 collision attack; valid after
     *         {@link #engineDigest()}
     */
    public boolean isCollision() {
        return collision;
    }
}
