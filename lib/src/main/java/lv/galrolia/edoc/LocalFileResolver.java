/*
 * Resolves external XML signature references to files on disk, acting as a resolver for the Apache
 * XML Security library. Both engine methods go through resolveFile. That method first asks
 * DataObjectResolver for a data object matching the reference under the base URI's directory.
 * Otherwise it resolves the reference as a path beneath that directory and refuses anything that
 * lands outside it.
 */
package lv.galrolia.edoc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverContext;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.implementations.ResolverLocalFilesystem;

class LocalFileResolver extends ResolverLocalFilesystem {

    private static final Logger LOG = LogManager.getLogger(LocalFileResolver.class);

    @Override
    public XMLSignatureInput engineResolveURI(ResourceResolverContext context) throws ResourceResolverException {

        try
        {
            File file = resolveFile(context.baseUri, context.uriToResolve);

            LOG.debug("engineResolveURI: file = " + file.getAbsolutePath());

            // Any failure in this block is wrapped in a ResourceResolverException by the catch
            // below, including a missing file or a path that escapes the document directory.
            FileInputStream inputStream = new FileInputStream(file);
            XMLSignatureInput result = new XMLSignatureInput(inputStream);
            result.setSecureValidation(context.secureValidation);
            result.setSourceURI(file.toURI().toASCIIString());
            return result;
        }
        catch (Exception exc)
        {
            throw new ResourceResolverException(exc, context.uriToResolve, context.baseUri, "generic.EmptyMessage");
        }
    }

    @Override
    public boolean engineCanResolveURI(ResourceResolverContext context) {

        // References starting with "#" point inside the signature document itself, so this
        // resolver declines them.
        if (context.uriToResolve != null && context.uriToResolve.startsWith("#"))
        {
            return false;
        }
        else
        {
            try
            {
                File file = resolveFile(context.baseUri, context.uriToResolve);

                LOG.debug("engineCanResolveURI: file = " + file.getAbsolutePath());

                if (file.exists())
                {
                    return true;
                }
            }
            catch (Exception e)
            {
                LOG.warn(e.getMessage(), e);
            }
        }

        // Reached when the file does not exist or resolution threw; the method still returns true,
        // so an error for such a reference comes from engineResolveURI.
        LOG.warn("engineCanResolveURI: invalid uriToResolve: " + context.uriToResolve);
        return true;
    }

    private File resolveFile(String baseUri, String uriToResolve) throws URISyntaxException, IOException {

        LOG.debug("baseUri: " + baseUri);
        LOG.debug("uriToResolve: " + uriToResolve);

        URI pathURI = new URI(baseUri);
        URI fileURI = new URI(uriToResolve);
        File docRoot = new File(pathURI.getPath());
        // A matching data object takes precedence over the plain filesystem path and skips the
        // containment check below.
        DataObject dataObject = DataObjectResolver.resolveDataFileByUri(docRoot, fileURI);

        if (dataObject != null)
        {
            return dataObject.getFile();
        }

        File baseDir = new File(pathURI.getPath());
        File file = new File(baseDir, fileURI.getPath());
        // With an empty base path the file above was built with an empty parent, so containment is
        // checked against the filesystem root rather than the canonical working directory.
        File containingDir = baseDir.getPath().isEmpty() ? new File(File.separator) : baseDir;
        String basePath = containingDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator keeps a sibling such as /doc2/a from passing as inside /doc; e.g.
        // base /doc with reference ../etc/x canonicalizes to /etc/x, which fails the test below.
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;

        if (!filePath.equals(basePath) && !filePath.startsWith(basePrefix))
        {
            throw new IOException("Referenced file is outside of the document directory: " + uriToResolve);
        }

        return file;
    }
}
