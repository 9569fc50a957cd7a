/*
 * Checks certificate revocation status over OCSP, either by sending a request to a responder or,
 * in offline mode, by choosing one of a list of stored responses. getOCSPResult turns a
 * serial-number-to-issuer map into SHA-1 certificate IDs. It then gets a response, optionally with
 * a nonce and a signature from setSigningData, and passes it to verifyResponse. verifyResponse
 * checks status, nonce, signature, the responder certificate's trust path and its link to each
 * issuing CA, and fills the shared OCSPResult. Per-certificate statuses are judged separately by
 * validateSingleResponse. Errors surface as CertValidatorException with numeric codes; unexpected
 * failures use 21.
 */
package lv.pasts.eme.cert;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.CRLReason;
import java.security.cert.CertPath;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import lv.galrolia.conf.ConfigManager;
import lv.galrolia.conf.GalroliaConfiguration;
import lv.galrolia.org.bouncycastle.v170.asn1.ASN1Encoding;
import lv.galrolia.org.bouncycastle.v170.asn1.ASN1ObjectIdentifier;
import lv.galrolia.org.bouncycastle.v170.asn1.ocsp.OCSPObjectIdentifiers;
import lv.galrolia.org.bouncycastle.v170.asn1.x500.X500Name;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.ExtendedKeyUsage;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.Extension;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.Extensions;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.KeyPurposeId;
import lv.galrolia.org.bouncycastle.v170.cert.X509CertificateHolder;
import lv.galrolia.org.bouncycastle.v170.cert.jcajce.JcaX509CertificateConverter;
import lv.galrolia.org.bouncycastle.v170.cert.jcajce.JcaX509CertificateHolder;
import lv.galrolia.org.bouncycastle.v170.cert.ocsp.BasicOCSPResp;
import lv.galrolia.org.bouncycastle.v170.cert.ocsp.CertificateID;
import lv.galrolia.org.bouncycastle.v170.cert.ocsp.OCSPException;
import lv.galrolia.org.bouncycastle.v170.cert.ocsp.OCSPReq;
import lv.galrolia.org.bouncycastle.v170.cert.ocsp.OCSPReqBuilder;
import lv.galrolia.org.bouncycastle.v170.cert.ocsp.OCSPResp;
import lv.galrolia.org.bouncycastle.v170.cert.ocsp.RevokedStatus;
import lv.galrolia.org.bouncycastle.v170.cert.ocsp.SingleResp;
import lv.galrolia.org.bouncycastle.v170.cert.ocsp.UnknownStatus;
import lv.galrolia.org.bouncycastle.v170.operator.ContentSigner;
import lv.galrolia.org.bouncycastle.v170.operator.DigestCalculator;
import lv.galrolia.org.bouncycastle.v170.operator.bc.BcDigestCalculatorProvider;
import lv.galrolia.org.bouncycastle.v170.operator.jcajce.JcaContentSignerBuilder;
import lv.galrolia.org.bouncycastle.v170.operator.jcajce.JcaContentVerifierProviderBuilder;
import lv.galrolia.util.NonceGenerator;
import lv.galrolia.util.Stream;
import lv.pasts.eme.cert.CertValidatorResult.OCSPResult;
import lv.pasts.eme.util.Base64;
import lv.pasts.eme.util.DigestGenerator;
import lv.pasts.eme.util.HttpClient;
import lv.pasts.eme.util.StringUtilities;
import lv.pasts.eme.util.X509CertificateInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class OCSPClient {

	private final static Logger logger = LogManager.getLogger(OCSPClient.class);

	/**
	 * Nonce extension OID, used both when adding the nonce to a request and when reading it back
	 * from a response.
	 */
	private final static ASN1ObjectIdentifier nonceOid = OCSPObjectIdentifiers.id_pkix_ocsp_nonce;

	private final TrustStore trustStore;

	private boolean useResultCache = false;
	/**
	 * When true, online requests carry a fresh nonce that the response must echo if it returns
	 * one; offline lookups never use a nonce.
	 */
	private boolean useNonceExtension = true;

	/**
	 * Signing settings stay null until setSigningData is called; generateOCSPRequest signs only
	 * when signingKey is non-null.
	 */
	private String signingAlgorithm;
	private PrivateKey signingKey;
	private X509Certificate[] signingChain;
	private String signingProvider;

	/**
	 * Non-null switches the client to offline mode: getResponderURL returns null and responses
	 * come from this list instead of the network.
	 */
	private List<OCSPResp> ocspStore;

	public OCSPClient(TrustStore trustStore, boolean useResultCache) {
		this(trustStore, useResultCache, null);
	}

	public OCSPClient(TrustStore trustStore, boolean useResultCache, List<OCSPResp> ocspStore) {
		logger.debug("init: " + (ocspStore != null ? ("offline [" + ocspStore.size() + "]") : "online"));
		this.trustStore = trustStore;
		this.useResultCache = useResultCache;
		this.ocspStore = ocspStore;
	}

	public void setUseNonceExtension(boolean useNonceExtension) {
		this.useNonceExtension = useNonceExtension;
	}

	TrustStore getTrustStore() {
		return trustStore;
	}

	public void setSigningData(
		String signingAlg,
		PrivateKey signingKey,
		X509Certificate[] signingChain,
		String signingProvider
	) {
		this.signingAlgorithm = signingAlg;
		this.signingKey = signingKey;
		this.signingChain = signingChain;
		this.signingProvider = signingProvider;
	}

	/**
	 * Wraps the single certificate into a one-entry map keyed by its serial number with the issuer
	 * as value. CertValidatorException passes through unchanged, and any other failure, such as
	 * URL resolution, becomes code 21.
	 */
	public OCSPResult getOCSPResult(X509Certificate userCert, X509Certificate issuerCert, Date validationTime) throws CertValidatorException {
		try {
			String responderURL = getResponderURL(userCert, issuerCert);
			return getOCSPResult(Collections.singletonMap(userCert.getSerialNumber(), issuerCert), responderURL, validationTime);
		}
		catch (CertValidatorException exc) {
			throw exc;
		}
		catch (Exception exc) {
			logger.warn(exc.getMessage(), exc);
			throw new CertValidatorException(exc.getMessage(), exc, 21);
		}
	}

	/**
	 * Main lookup. The nonce is created only in the online branch, so offline responses skip the
	 * nonce check in verifyResponse. Keys of certificateMap are serial numbers and values are the
	 * issuing CA certificates, which later serve as the trust anchors for the responder check.
	 */
	public OCSPResult getOCSPResult(
		Map<BigInteger, X509Certificate> certificateMap,
		String responderURL,
		Date validationTime
	) throws CertValidatorException {
		try {
			List<CertificateID> certificateIDList = getCertificateIDList(certificateMap);
			if (useResultCache) {
				useResultCache = false;
				logger.warn("useResultCache permanently disabled!");
			}
			if (useResultCache) {
				OCSPResult cached = OcspResultCache.getCachedResult(certificateIDList);
				if (cached != null) {
					logger.debug("use cached OCSPResult generated at: " + cached.getResponseDate());
					return cached;
				}
			}
			// The result carries the original map so verifyResponse can walk it to check the
			// responder against each issuer.
			OCSPResult ocspResult = new OCSPResult(certificateMap);
			ocspResult.responderURL = responderURL;
			byte[] nonce = null;
			OCSPResp ocspResponse = null;
			if (ocspStore != null) {
				// -- offline --
				ocspResponse = findMatchingResponse(ocspStore, certificateIDList, validationTime);

			} else {
				// -- online --
				if (useNonceExtension) {
					nonce = NonceGenerator.getNonce();
				}
				OCSPReq ocspRequest = generateOCSPRequest(certificateIDList, nonce);
				ocspResponse = sendRequest(ocspRequest, responderURL);
			}
			verifyResponse(ocspResponse, nonce, ocspResult);
			if (useResultCache) {
				OcspResultCache.putCachedResult(certificateIDList, ocspResult);
			}
			return ocspResult;
		}
		catch (CertValidatorException exc) {
			throw exc;
		}
		catch (Exception exc) {
			logger.warn(exc.getMessage(), exc);
			throw new CertValidatorException(exc.getMessage(), exc, 21);
		}
	}

	/**
	 * Fills encodedResponse, responseDate, the responder certificate flags and its path in
	 * ocspResult as it goes. It returns the BasicOCSPResp but does not judge per-certificate
	 * statuses. Codes used: 22 missing, 23 unsuccessful status, 24 nonce mismatch, 25 no responder
	 * certificate or issuer mismatch, 26 bad signature, 21 other errors.
	 */
	private BasicOCSPResp verifyResponse(OCSPResp ocspResponse, byte[] requestNonce, OCSPResult ocspResult) throws IOException, CertValidatorException {
		try {
			if (ocspResponse == null) {
				throw new CertValidatorException("OCSP response missing", 22);
			}
			int status = ocspResponse.getStatus();
			logger.debug("verifyResponse: status = " + status + ", " + getResponseStatusMessage(status));
			if (status != OCSPResp.SUCCESSFUL) {
				throw new CertValidatorException("OCSP response unsuccessful: " + status + ", " + getResponseStatusMessage(status), 23);
			}
			// Safe to cast only after the SUCCESSFUL check, since other statuses carry no response
			// body.
			BasicOCSPResp basicResponse = (BasicOCSPResp) ocspResponse.getResponseObject();
			ocspResult.encodedResponse = ocspResponse.getEncoded();
			ocspResult.responseDate = basicResponse.getProducedAt();

			// check nonce
			if (requestNonce != null) {
				// Both sides are the raw extension value octets, so the bytes sent in
				// generateOCSPRequest compare directly to what comes back.
				byte[] responseNonce = getResponseNonce(basicResponse);
				if (responseNonce == null) {
					logger.debug("OCSP response's nonce is missing");
				}
				else if (!Arrays.equals(requestNonce, responseNonce)) {
					String requestNonceHex = StringUtilities.hex(requestNonce);
					String responseNonceHex = StringUtilities.hex(responseNonce);
					logger.debug("OCSP Request nonce:  " + requestNonceHex);
					logger.debug("OCSP Response nonce: " + responseNonceHex);
					throw new CertValidatorException("OCSP response's nonce '" + responseNonceHex + "' doesn't match the request's nonce '" + requestNonceHex + "'!", 24);
				}
			}

			// get ocsp responder's certificate
			X509Certificate ocspCert = getOCSPResponderCert(basicResponse);
			// Records whether the responder certificate came from the response itself before
			// falling back to a trust store lookup by responder name.
			ocspResult.responderCertIncluded = (ocspCert != null);
			if (ocspCert == null) {
				ocspCert = resolveOCSPResponderCert(trustStore, basicResponse);
			}
			if (ocspCert == null) {
				throw new CertValidatorException("OCSP response doesn't contain OCSP responder's certificate", 25);
			}
			String ocspCertInfo = X509CertificateInfo.describeCert(ocspCert);
			logger.debug("Resolved OCSP responder's certificate: " + ocspCertInfo);

			// check the response signature
			JcaContentVerifierProviderBuilder contentVerifier = new JcaContentVerifierProviderBuilder();
			contentVerifier = contentVerifier.setProvider("BC");
			// The signature is checked against the resolved certificate's key before any trust
			// decision, so an unsigned or mis-signed response fails with code 26 regardless of
			// trust.
			if (!basicResponse.isSignatureValid(contentVerifier.build(ocspCert.getPublicKey()))) {
				throw new CertValidatorException("OCSP response signature does not match certificate: " + ocspCertInfo, 26);
			}

			Date ocspValidationDate = basicResponse.getProducedAt(); // OCSP certificates are validated at the response's producedAt date
			TrustedCertificate trustedCertificate = trustStore.getTrustedCertificate(ocspCert);
			// A certificate listed with trusted-list services needs only a validity check, and its
			// path is just itself. Any other certificate must chain to a trust anchor through
			// CertValidator at the same producedAt date.
			if (trustedCertificate != null && trustedCertificate.hasTrustedListServices()) {
				// OCSP certificate is listed as trusted
				trustedCertificate.checkValidity(ocspValidationDate);
				CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
				ocspResult.responderCertPath = certificateFactory.generateCertPath(Collections.singletonList(ocspCert));
				ocspResult.responderTrustedCert = ocspCert;

			} else {
				// if OCSP responder's certificate is not trusted?
				CertPath ocspCertPath = trustStore.generateCertificatePath(ocspCert, false);
				CertValidator certValidator = new CertValidator(trustStore);
				CertValidatorResult validatorResult = certValidator.validateCertificatePath(
					ocspCertPath,
					ocspValidationDate,
					false,
					false
				);
				ocspResult.responderCertPath = validatorResult.getCertPath();
				ocspResult.responderTrustedCert = validatorResult.getTrustedCert();
			}

			// if OCSP responder's certificate matches the certificate being checked?
			byte[] ocspCertPublicKey = ocspCert.getPublicKey().getEncoded();

			// For each requested serial number, the first single response with that serial
			// decides. A good status requires the responder to hold the CA's own public key or be
			// issued by that CA. Any other status ends the check for that entry, and so does a
			// passed check, through the breaks.
			for (Map.Entry<BigInteger, X509Certificate> certificateEntry : ocspResult.getCertificateMap().entrySet()) {
				for (SingleResp singleResp : basicResponse.getResponses()) {
					if (certificateEntry.getKey().equals(singleResp.getCertID().getSerialNumber())) {
						if (singleResp.getCertStatus() == null) {
							X509Certificate userCertCA = certificateEntry.getValue();
							boolean ocspCertIsCA = Arrays.equals(ocspCertPublicKey, userCertCA.getPublicKey().getEncoded());
							// the responder must be the issuing CA itself or be issued by it
							if (!ocspCertIsCA && !TrustStore.isCertIssuedByCA(ocspCert, userCertCA)) {
								// When neither condition holds, a CA subject matching this pattern
								// moves on to the next single response. Responders matching the
								// two issuer or subject patterns within their producedAt window
								// only log a warning, and everything else fails with code 25.
								if (userCertCA.getSubjectX500Principal().getName().matches(".*E-ME.*CA.*")) {
									continue;
								}
								SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								if (
										ocspCert.getIssuerX500Principal().getName().matches(".*EE.*Certification.*Centre.*Root.*CA.*")
										&&
										basicResponse.getProducedAt().before(dateFormat.parse("2021-10-01 00:00:00"))
								) {
									logger.warn("OCSP issuer mismatch: " + ocspCertInfo);
								}

								else if (
										ocspCert.getSubjectX500Principal().getName().matches(".*SK.*OCSP.*RESPONDER.*2011.*")
										&&
										basicResponse.getProducedAt().after(dateFormat.parse("2022-11-14 00:00:00"))
								) {
									logger.warn("OCSP issuer mismatch: " + ocspCertInfo);
								}

								else {
									throw new CertValidatorException("OCSP issuer mismatch: " + ocspCertInfo, 25);
								}
							}
							else {
								break;
							}
						}
						else {
							break;
						}
					}
				}
			}
			return basicResponse;
		}
		catch (CertValidatorException exc) {
			throw exc;
		}
		catch (Exception exc) {
			// Non-validator errors are logged with the full DER response encoded in Base64 at
			// debug level. A failure while encoding it is logged and does not hide the original
			// error, which becomes code 21.
			logger.warn(exc.getMessage(), exc);
			try {
				if (ocspResponse != null) {
					// log OCSPResponse in DER form for later analysis
					logger.debug(Base64.encode(ocspResponse.getEncoded()));
				}
			}
			catch (Exception ex) {
				logger.warn(ex.getMessage(), ex);
			}
			throw new CertValidatorException("Error verifying OCSP response: " + exc.getMessage(), exc, 21);
		}
	}

	/**
	 * Builds one request entry per certificate ID in list order. The nonce goes into a
	 * non-critical extension. Without a signing key the request is unsigned. Otherwise
	 * signingChain must be non-empty: its first element names the requestor, and the whole chain
	 * is attached.
	 */
	public OCSPReq generateOCSPRequest(List<CertificateID> certificateIDList, byte[] nonce) throws OCSPException {
		OCSPReqBuilder gen = new OCSPReqBuilder();
		for (CertificateID certificateID : certificateIDList) {
			gen.addRequest(certificateID);
		}
		if (nonce != null) {
			Extension nonceExtension = new Extension(nonceOid, false, nonce);
			gen.setRequestExtensions(new Extensions(nonceExtension));
		}
		if (signingKey == null) {
			return gen.build();
		}
		try {
			X500Principal principal = signingChain[0].getSubjectX500Principal();
			gen.setRequestorName(X500Name.getInstance(principal.getEncoded()));
			JcaContentSignerBuilder signerBuilder = new JcaContentSignerBuilder(signingAlgorithm);
			ContentSigner contentSigner = signerBuilder.setProvider(signingProvider).build(signingKey);
			X509CertificateHolder[] signingChainHolder = new X509CertificateHolder[signingChain.length];
			for (int i = 0; i < signingChain.length; i++) {
				signingChainHolder[i] = new JcaX509CertificateHolder(signingChain[i]);
			}
			return gen.build(contentSigner, signingChainHolder);
		}
		catch (Exception exc) {
			logger.warn(exc.getMessage(), exc);
			// Any signing setup failure, such as an unknown algorithm or provider, is rethrown as
			// OCSPException so callers see a single exception type.
			throw new OCSPException(exc.getMessage(), exc);
		}
	}

	/**
	 * Posts the DER-encoded request with the OCSP request content type and parses the reply. The
	 * finally block closes the stream after parsing, also when parsing or sending fails.
	 */
	public OCSPResp sendRequest(OCSPReq request, String responderURL) throws OCSPException {
		InputStream ocspInputStream = null;
		try {
			logger.debug("send OCSP request: " + responderURL);
			HttpClient httpClient = new HttpClient(responderURL);
			httpClient.setTimeout(10000); //TODO: hardcoded!
			ByteArrayInputStream data = new ByteArrayInputStream(request.getEncoded());
			ocspInputStream = httpClient.sendRequest(data, "application/ocsp-request", null);
			return new OCSPResp(ocspInputStream);
		}
		catch (Exception exc) {
			logger.warn(exc.getMessage(), exc);
			throw new OCSPException("Could not get OCSP response: " + exc.getMessage(), exc);
		}
		finally {
			Stream.closeCloseable(ocspInputStream);
		}
	}

	/**
	 * Maps OCSPResponse status codes to text for logs and error messages; unrecognised codes keep
	 * their number in the default text.
	 */
	public String getResponseStatusMessage(int status) {
		switch (status) {
			case OCSPResp.SUCCESSFUL:         return "Success";
			case OCSPResp.MALFORMED_REQUEST:  return "Your request did not fit the RFC 2560 syntax!";
			case OCSPResp.INTERNAL_ERROR:     return "An internal error occured in the OCSP Server!";
			case OCSPResp.TRY_LATER:          return "The server was too busy to answer you!";
			case OCSPResp.SIG_REQUIRED:       return "Your request was not signed!";
			case OCSPResp.UNAUTHORIZED:       return "The server could not authenticate you!";
			default:                          return "Unknown OCSPResponse status code! " + status;
		}
	}

	/**
	 * Returns null when the response has no nonce extension, which verifyResponse only logs.
	 */
	public static byte[] getResponseNonce(BasicOCSPResp basicResp) {
		Extension nonceExtension = basicResp.getExtension(nonceOid);
		if (nonceExtension != null) {
			return nonceExtension.getExtnValue().getOctets();
		}
		return null;
	}

	/**
	 * Each ID hashes the issuer certificate from the map value with SHA-1 and pairs it with the
	 * serial number key. The list follows the map's iteration order, and an empty map gives an
	 * empty list.
	 */
	public static List<CertificateID> getCertificateIDList(Map<BigInteger, X509Certificate> certificateMap) throws Exception {
		List<CertificateID> result = new LinkedList<>();
		BcDigestCalculatorProvider digestCalculatorProvider = new BcDigestCalculatorProvider();
		DigestCalculator digestCalculator = digestCalculatorProvider.get(CertificateID.HASH_SHA1);
		for (Map.Entry<BigInteger, X509Certificate> entry : certificateMap.entrySet()) {
			result.add(new CertificateID(digestCalculator, new JcaX509CertificateHolder(entry.getValue()), entry.getKey()));
		}
		return result;
	}

	/**
	 * Searches the stored OCSP responses for one that covers all the given certificate IDs.
	 *
	 * @param certificateList the certificate IDs to look for
	 * @param validationTime Date that indicates the time for which we are searching for a valid OCSPResponse
	 * @return {@link OCSPResp} or null
	 */
	private OCSPResp findMatchingResponse(List<OCSPResp> ocspStore, List<CertificateID> certificateList, Date validationTime) throws Exception {
		// A stored response matches only if every requested ID has a single response with an equal
		// ID. With an empty certificateList every stored response matches.
		List<OCSPResp> matchList = new ArrayList<>();
		for (OCSPResp ocspResp : ocspStore) {
			BasicOCSPResp basicResp = (BasicOCSPResp) ocspResp.getResponseObject();
			boolean allResponsesFound = true;
			for (CertificateID requestId : certificateList) {
				boolean singleResponseFound = false;
				for (SingleResp singleResp : basicResp.getResponses()) {
					CertificateID responseId = singleResp.getCertID();
					if (idEquals(requestId, responseId)) {
						singleResponseFound = true;
						break;
					}
				}
				allResponsesFound = allResponsesFound && singleResponseFound;
			}
			if (allResponsesFound) {
				matchList.add(ocspResp);
			}
		}

		if (matchList.size() > 0) {
			// Without a validation time, or with a single match, the first match in store order
			// wins.
			if (matchList.size() == 1 || validationTime == null) {
				return matchList.get(0);
			}

			OCSPResp minResultBefore = null;
			OCSPResp minResultAfter = null;

			long minResultBeforeDiff = 0L;
			long minResultAfterDiff = 0L;

			// Splits matches into those produced before validationTime and those at or after it,
			// keeping the closest of each. Example: validationTime 100 with producedAt 90, 105 and
			// 120 gives before 90 (diff 10) and after 105 (diff 5), so 105 is returned.
			for (OCSPResp match : matchList) {
				Date matchDate = ((BasicOCSPResp) match.getResponseObject()).getProducedAt();
				long matchDateDiff = Math.abs(matchDate.getTime() - validationTime.getTime());
				if (matchDate.before(validationTime)) {
					if (minResultBefore == null || (matchDateDiff < minResultBeforeDiff)) {
						minResultBefore = match;
						minResultBeforeDiff = matchDateDiff;
					}
				} else {
					if (minResultAfter == null || (matchDateDiff < minResultAfterDiff)) {
						minResultAfter = match;
						minResultAfterDiff = matchDateDiff;
					}
				}
			}

			return minResultAfter != null ? minResultAfter : minResultBefore; // prioritize after certs
		}
		return null;
	}

	/**
	 * IDs match only when the hash algorithm, serial number, issuer key hash and issuer name hash
	 * all agree. IDs built with a different hash algorithm never match, even for the same
	 * certificate.
	 */
	protected static boolean idEquals(CertificateID id1, CertificateID id2) {
		return id1 != null &&
			   id2 != null &&
			   id1.getHashAlgOID().equals(id2.getHashAlgOID()) &&
			   id1.getSerialNumber().equals(id2.getSerialNumber()) &&
		 Arrays.equals(id1.getIssuerKeyHash(), id2.getIssuerKeyHash()) &&
		 Arrays.equals(id1.getIssuerNameHash(), id2.getIssuerNameHash());
	}

	/**
	 * Returns OCSP responder URL if online resolution was available.
	 *
	 * @return {@link String}
	 */
	String getResponderURL(X509Certificate userCert, X509Certificate issuerCert) throws CertValidatorException {
		// Offline mode returns null, which getOCSPResult stores as the result's responderURL.
		return ocspStore != null ? null : resolveOCSPResponderURL(userCert, issuerCert);
	}

	/**
	 * Resolves the OCSP responder URL from configuration or from the user certificate.
	 *
	 * @return {@link String} - the URL of the OCSP server
	 */
	public static String resolveOCSPResponderURL(X509Certificate userCert, X509Certificate issuerCert) throws CertValidatorException {
		// Configuration is keyed by the issuer's SHA-1 thumbprint, so one override applies to
		// every certificate of that CA. A value of "unsupported", like a missing key, falls
		// through to the URL read from the user certificate. Failure there becomes code 21.
		String issuerThumbprint = X509CertificateInfo.getThumbprintSHA1(issuerCert);
		String configKey = ConfigManager.KEY_OCSP_RESPONDER_URL + "." + issuerThumbprint;
		String responderURL = GalroliaConfiguration.getProperty(configKey, null);
		if (responderURL != null && !"unsupported".equals(responderURL)) {
			logger.debug("resolveOCSPResponderURL: use configuration key: " + configKey + ", value: " + responderURL);
			return responderURL;
		}
		try {
			return X509CertificateInfo.getOCSPResponderURL(userCert);
		}
		catch (Exception exc) {
			logger.debug(exc.getMessage());
			throw new CertValidatorException(exc.getMessage(), exc, 21);
		}
	}

	/**
	 * Returns OCSP responders certificate included within the response.
	 * This is not always available in the reply.
	 *
	 * @return The certificate or null
	 */
	public static X509Certificate getOCSPResponderCert(BasicOCSPResp basicResponse) throws Exception {
		// With several embedded certificates, only those with the OCSP signing extended key usage
		// are candidates. One candidate is taken directly. With several, the first valid at
		// producedAt wins. If none qualifies, the first array element is used, and a null first
		// element makes the method return null.
		X509CertificateHolder[] responseCerts = basicResponse.getCerts();
		logger.debug("getOCSPResponderCert: responseCerts: " + (responseCerts == null ? null : responseCerts.length));
		if (responseCerts != null && responseCerts.length != 0) {

			X509CertificateHolder resolvedCert = null;

			if (responseCerts.length > 1) {

				List<X509CertificateHolder> list = new ArrayList<>();

				for (int i = 0; i < responseCerts.length; i++) {
					if (responseCerts[i] != null) {
						Extension ekuExtension = responseCerts[i].getExtension(Extension.extendedKeyUsage);
						if (ekuExtension != null) {
							ExtendedKeyUsage eku = ExtendedKeyUsage.getInstance(ekuExtension.getParsedValue());
							if (eku != null) {
								if (eku.hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning)) {
									list.add(responseCerts[i]);
								}
							}
						}
					}
				}

				// verify validity date
				if (list.size() == 1) {
					resolvedCert = list.get(0);
				} else if (list.size() > 1) {
					for (X509CertificateHolder item : list) {
						if (item.isValidOn(basicResponse.getProducedAt())) {
							resolvedCert = item;
							break;
						}
					}
				}
			}

			// default
			if (resolvedCert == null) {
				resolvedCert = responseCerts[0];
			}

			if (resolvedCert != null) {
				JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
				converter = converter.setProvider("BC");
				return converter.getCertificate(resolvedCert);
			}
		}
		return null;
	}

	/**
	 * @return The certificate or null
	 */
	public static X509Certificate resolveOCSPResponderCert(TrustStore trustStore, BasicOCSPResp basicResponse) throws Exception {
		// Looks in the trust store only when the response embeds no certificate. It uses the SHA-1
		// hash of the DER-encoded responder name. If the name has a country attribute, that
		// country's trusted certificates are added to the store before the lookup. Any failure is
		// logged and yields null.
		X509Certificate responseCert = getOCSPResponderCert(basicResponse);
		if (responseCert != null) {
			return responseCert;
		}
		try {
			X500Name name = basicResponse.getResponderId().toASN1Primitive().getName();
			logger.debug("resolveOCSPResponderCert: ResponderID.X500Name: " + name.toString());
			Map<String, String> values = X509CertificateInfo.getValues(name);
			String country = values.get("C");
			if (country != null) {
				trustStore.addTrustedCertificates(country);
			}
			byte[] nameHash = DigestGenerator.digestSHA1(name.getEncoded(ASN1Encoding.DER)); //TODO: digest algorithm?
			return trustStore.findCertificateByHash(nameHash, null, "SHA-1", false);
		}
		catch (Exception exc) {
			logger.warn(exc.getMessage(), exc);

		}
		return null;
	}

	/**
	 * A null status means good and returns. Revoked throws code 11 only when validationTime is at
	 * or after the revocation time: revoked at 10:00 with validation at 09:59 passes. Unknown
	 * throws 12, and any other status type throws 13. validationTime must be non-null for revoked
	 * statuses.
	 */
	public static void validateSingleResponse(SingleResp singleResp, Date validationTime, X509Certificate cert) throws CertValidatorException {
		Object certStatus = singleResp.getCertStatus();
		if (certStatus == null) {
			logger.debug("validateSingleResponse: GOOD");
			// (good), so this single response is okay -> acknowledge it
			return;
		}
		else if (certStatus instanceof RevokedStatus) {
			RevokedStatus revokedStatus = (RevokedStatus) certStatus;
			Date revocationTime = revokedStatus.getRevocationTime();
			logger.debug("validateSingleResponse: REVOKED: " + revocationTime);
			if (!validationTime.before(revocationTime)) {
				CRLReason revocationReason = revokedStatus.hasRevocationReason() ? toCRLReason(revokedStatus.getRevocationReason()) : null;
				throw new CertValidatorException("Certificate is REVOKED: " + revocationTime, 11, cert, revocationTime, revocationReason);
			}
		}
		else if (certStatus instanceof UnknownStatus) {
			logger.debug("validateSingleResponse: UNKNOWN");
			throw new CertValidatorException("Certificate status is UNKNOWN", 12, cert, null, null);
		}
		else {
			logger.debug("validateSingleResponse: UNRESOLVED: " + certStatus.getClass().getName());
			throw new CertValidatorException("Invalid certificate status: " + certStatus.getClass().getName(), 13, cert, null, null);
		}
	}

	/**
	 * Converts the numeric revocation reason to the JDK enum; 7 and any other unlisted value give
	 * null, so the exception carries no reason.
	 */
	private static CRLReason toCRLReason(int reason) {
		switch (reason) {
			case 0:  return CRLReason.UNSPECIFIED;
			case 1:  return CRLReason.KEY_COMPROMISE;
			case 2:  return CRLReason.CA_COMPROMISE;
			case 3:  return CRLReason.AFFILIATION_CHANGED;
			case 4:  return CRLReason.SUPERSEDED;
			case 5:  return CRLReason.CESSATION_OF_OPERATION;
			case 6:  return CRLReason.CERTIFICATE_HOLD;
			case 8:  return CRLReason.REMOVE_FROM_CRL;
			case 9:  return CRLReason.PRIVILEGE_WITHDRAWN;
			case 10: return CRLReason.AA_COMPROMISE;
		}
		return null;
	}

}
