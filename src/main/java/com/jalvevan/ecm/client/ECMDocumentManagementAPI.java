/*
 * Client for a remote document-management REST service: it uploads, updates, deletes and downloads
 * documents and runs path-based searches over HTTPS, with mutual TLS when a client KeyStore is
 * given. Each operation builds a relative path and hands it to callRestService, which prefixes
 * baseUrl, adds the certificate and API-key headers, JWE-encrypts the request body to the server's
 * public certificate and decrypts the reply with the payload-encryption private key. A status
 * outside 2xx becomes an ECMException carrying that status code. The server certificate is fetched
 * unencrypted from /publicCertificate and cached in fields shared by all calls. Uploads retry on
 * 403, 502 and 503 up to a set number of attempts, and the other operations retry once after
 * sleepTime.
 */
package com.jalvevan.ecm.client;

import com.jalvevan.ecm.client.exceptions.ECMException;
import com.jalvevan.ecm.client.model.Document;
import com.jalvevan.ecm.client.model.ECMDocument;
import com.jalvevan.ecm.client.model.search.SearchResponse;
import com.jalvevan.ecm.client.model.search.StandardSearchResponse;
import com.jalvevan.ecm.client.utils.JsonUtils;
import com.jalvevan.ecm.client.utils.Utils;
import com.google.gson.JsonObject;
import com.mastercard.developer.encryption.EncryptionException;
import com.mastercard.developer.encryption.JweConfig;
import com.mastercard.developer.encryption.JweConfigBuilder;
import com.mastercard.developer.encryption.JweEncryption;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpHead;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.io.HttpClientConnectionManager;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The constructors build the pooled HTTP client once, and every later call reuses it along with
 * the cached server certificate and the resolved payload alias.
 */
@SuppressWarnings("unused")
public class ECMDocumentManagementAPI implements ECMAPI {

	/**
	 * Request kinds dispatched by callRestService; any other int makes it throw a RuntimeException
	 * before a request is built.
	 */
	public static final int HTTP_GET = 1;
	public static final int HTTP_PUT = 2;
	public static final int HTTP_POST = 3;
	public static final int HTTP_DELETE = 4;
	public static final int HTTP_HEAD = 5;
	/**
	 * Relative paths that callRestService appends to baseUrl; replaceId fills the {id}
	 * placeholders, and the search methods extend API_ENDPOINT_SEARCH with further path segments.
	 */
	public static final String API_ENDPOINT_PUBLIC_CERTIFICATE = "/publicCertificate";
	public static final String API_ENDPOINT_PUBLIC_CERTIFICATE_JSON_NAME_CERTIFICATE = "certificate";
	public static final String API_ENDPOINT_DOWNLOAD = "/file/{id}";
	public static final String API_ENDPOINT_SEARCH = "/information";
	public static final String API_ENDPOINT_DELETE = "/file/{id}";
	public static final String API_ENDPOINT_UPDATE = "/file/{id}";
	public static final String API_ENDPOINT_UPLOAD = "/file";

	/**
	 * The first header carries the encoded certificate from the payload-encryption KeyStore, whose
	 * matching private key decryptData uses on replies; the second carries the API key and is sent
	 * only when one was given.
	 */
	public static final String HEADER_CERTIFICATE_NAME = "publiccertificate";
	public static final String HEADER_API_KEY = "apikey";

	private static final Logger logger = LoggerFactory.getLogger(ECMDocumentManagementAPI.class);

	private String baseUrl = null;
	private CloseableHttpClient client = null;
	private PoolingHttpClientConnectionManager manager = null;
	/**
	 * Server certificate that encryptData encrypts request bodies to; getEcmPublicCertificate
	 * replaces it once it is older than the cache period.
	 */
	private Certificate ecmPublicCertificate = null;
	private String apikey = null;
	private KeyStore mtlsKeyStore = null;
	/**
	 * After init this is never null: init stores an empty array in place of a null password.
	 */
	private char[] mtlsPassword;
	private KeyStore payloadEncryptionKeyStore = null;
	private char[] payloadEncryptionPassword;
	private String payloadEncryptionCertificateAlias = null;
	/**
	 * Milliseconds passed to Thread.sleep before each retry, except the immediate retry in
	 * fetchPublicCertificate.
	 */
	private int sleepTime = 250; // We will allow the Client to set this to a different value if needed.
	/**
	 * The code counts total POST attempts, not extra ones: with 5, uploadDocument sends at most
	 * five POSTs, and with 0 or less it sends none and reports that no data came back.
	 */
	private int uploadRetryAttempts = 5; // This is the default for the number of retries for uploads for 403, 502, 503 errors.
	/**
	 * Milliseconds a fetched server certificate stays in use before getEcmPublicCertificate
	 * fetches it again.
	 */
	private long ecmPublicCertificateCacheTime = 1000 * 60 * 60; // This is one hour in milliseconds.  This can be adjusted by the client.
	/**
	 * Epoch milliseconds of the last fetch; 0 means not yet fetched, so the first call finds the
	 * cache expired.
	 */
	private long ecmPublicCertificateLastFetchTime = 0; // This will get set by the SDK when the certificate is first fetched.

	/**
	 * Delegates with a null alias, which leaves the alias for Utils.getPayloadEncryptionAlias to
	 * determine from the KeyStore.
	 */
	public ECMDocumentManagementAPI(String baseUrl, String apikey, KeyStore mtlsKeyStore, char[] mtlsPassword, KeyStore payloadEncryptionKeyStore, char[] payloadEncryptionPassword)
		throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, Exception {
		init(baseUrl, apikey, mtlsKeyStore, mtlsPassword, payloadEncryptionKeyStore, payloadEncryptionPassword, null);
	}

	public ECMDocumentManagementAPI(String baseUrl, String apikey, KeyStore mtlsKeyStore, char[] mtlsPassword, KeyStore payloadEncryptionKeyStore, char[] payloadEncryptionPassword, String payloadEncryptionCertificateAlias)
		throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, Exception {
		init(baseUrl, apikey, mtlsKeyStore, mtlsPassword, payloadEncryptionKeyStore, payloadEncryptionPassword, payloadEncryptionCertificateAlias);
	}

	/**
	 * Stores the settings before calling createClient, because createClient reads mtlsKeyStore and
	 * mtlsPassword. A null payload KeyStore is rejected before any client is built, while a null
	 * mTLS KeyStore and a null API key are accepted.
	 */
	private void init(String baseUrl, String apikey, KeyStore mtlsKeyStore, char[] mtlsPassword, KeyStore payloadEncryptionKeyStore, char[] payloadEncryptionPassword, String payloadEncryptionCertificateAlias)
		throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, Exception {
		this.baseUrl = baseUrl;
		this.apikey = apikey; // This can be NULL
		this.mtlsKeyStore = mtlsKeyStore; // This can be NULL
		if (mtlsPassword == null) {
			logger.debug("MTLS KeyStore Password was set to null, changing this to empty character array");
			this.mtlsPassword = new char[] {};
		} else {
			this.mtlsPassword = mtlsPassword;
		}

		// Validate the KeyStore passed in for payload encryption and store it off.
		if (payloadEncryptionKeyStore == null) {
			throw new ECMException("Error : The payloadEncryptionKeyStore was null, and is required for the SDK.");
		}
		this.payloadEncryptionKeyStore = payloadEncryptionKeyStore;

		if (payloadEncryptionPassword == null) {
			logger.debug("Payload Encryption KeyStore Password was set to null, changing this to empty character array");
			this.payloadEncryptionPassword = new char[] {}; // no password
		} else {
			this.payloadEncryptionPassword = payloadEncryptionPassword;
		}
		// The resolved alias is what getPayloadEncryptionPrivateKey and
		// getPayloadEncryptionPublicKey look up, so responses are decrypted and the certificate
		// header is filled from this one entry.
		this.payloadEncryptionCertificateAlias = Utils.getPayloadEncryptionAlias(payloadEncryptionKeyStore, payloadEncryptionPassword, payloadEncryptionCertificateAlias);

		// Create HTTP Client
		createClient();
	}

	public int getSleepTime() {
		return sleepTime;
	}

	/**
	 * Not validated; a negative value makes Thread.sleep throw IllegalArgumentException at the
	 * first retry, and the calling operation wraps that in an ECMException.
	 */
	public void setSleepTime(int sleepTime) {
		this.sleepTime = sleepTime;
	}

	public void setUploadRetryAttempts(int uploadRetryAttempts) {
		this.uploadRetryAttempts = uploadRetryAttempts;
	}

	public int getUploadRetryAttempts() {
		return uploadRetryAttempts;
	}

	public long getEcmPublicCertificateCacheTime() {
		return ecmPublicCertificateCacheTime;
	}

	/**
	 * Takes effect on the next getEcmPublicCertificate call; a value of 0 or less makes the
	 * certificate be fetched again on nearly every encrypted request.
	 */
	public void setEcmPublicCertificateCacheTime(long publicCertificateCacheTime) {
		this.ecmPublicCertificateCacheTime = publicCertificateCacheTime;
	}

	/**
	 * With a KeyStore, its key material, unlocked with mtlsPassword, is what the client presents
	 * for mutual TLS. The SSL socket factory goes into a pooling connection manager, and the
	 * client evicts expired pooled connections. The local manager goes only to the client, so the
	 * manager field stays null.
	 */
	private void createClient() throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, Exception {
		// Create an SSL Context with the client side KeyStore, used as the client certificate for mTLS
		SSLContext sslcontext = null;
		// If we don't have a KeyStore, then we are fine with just setting up the Context and not using a KeyStore specifically.
		// This means this client is going to perhaps be making a call to an endpoint that does not require mTLS.
		if (mtlsKeyStore != null) {
			sslcontext = SSLContexts.custom().loadKeyMaterial(mtlsKeyStore, mtlsPassword).build();
		} else {
			sslcontext = SSLContexts.custom().build();
		}

		// Create an HttpClient that contains the SSLContext above
		SSLConnectionSocketFactory sslSocketFactory = SSLConnectionSocketFactoryBuilder
				.create()
				.setSslContext(sslcontext)
				.build();
		// It also contains its own Connection Manager
		HttpClientConnectionManager cm = PoolingHttpClientConnectionManagerBuilder.create()
				.setSSLSocketFactory(sslSocketFactory)
				.build();
		client = HttpClients.custom()
				.setConnectionManager(cm)
				.evictExpiredConnections()
				.build();
	}

	// ==============================================
	// START ECM REST SERVICE API Methods
	// ==============================================
	@Override
	public Document uploadDocument(Document document) throws ECMException {

		// Validate the Document
		if (document == null) {
			// Rejected before any network call, so an invalid Document sends neither the HEAD nor
			// the POST.
			throw new ECMException("Error : The Document object passed into uploadDocument was null.  This is not supported");
		}

		// getBytes is called twice, and an empty array is rejected the same way as null.
		if (document.getBytes() == null || document.getBytes().length == 0) {
			throw new ECMException(
					"Error : The getBytes() method for the Document object passed into uploadDocument was null or 0 bytes in lenght, and must have a value.");
		}

		// Call the REST service
		String url = API_ENDPOINT_UPLOAD;
		String response = null;
		Document item = null;

		// Add mimeType to the information section (the value is not used)
		document.addToInfo("mimeType", "whatever, not used");

		// For uploading a document, we need to add the following fields to the document's info which are supplied by the client:
		// 1. originFileCreationTS - This is the current time as a string
		// 2. originFileRequestTS - This is the current time as a string
		document.addToInfo("originFileCreationTS", Utils.getCurrentTimeAsString());
		// Both timestamps come from separate calls, so they can differ slightly. These entries,
		// and the mimeType entry, stay on the caller's Document even if the upload fails.
		document.addToInfo("originFileRequestTS", Utils.getCurrentTimeAsString());

		// Any exception thrown inside this block, including ECMExceptions thrown on purpose and
		// InterruptedException from the sleep, reaches the outer catch and is rethrown as a new
		// ECMException with the same message.
		try {
			// Serialized once, so each attempt sends the same plaintext; callRestService encrypts
			// it again on every attempt.
			String json = document.toJson().toString();

			// Loop variable i counts attempts from 0. A success pushes i past the bound to leave
			// the loop. A retryable status on a non-final attempt sleeps and goes round again.
			// Example with 5 attempts: failures at i = 0 to 3 each sleep 250 ms, and a failure at
			// i = 4 is rethrown.
			for (int i = 0; i < getUploadRetryAttempts(); i++) {
				logger.debug("Attempt " + (i + 1) + " of " + getUploadRetryAttempts() + " to upload payload.");
				try {
					response = callRestService(url, HTTP_POST, json);
					// Setting i beyond the bound ends the loop once the following increment runs,
					// so a successful response is not posted again.
					i = getUploadRetryAttempts() + 1; // Exit the loop.
				} catch (ECMException e) {
					// Only ECMExceptions with these statuses are retried. Other ECMExceptions are
					// rethrown at once, and non-ECMException failures such as IOException skip
					// this catch entirely and go to the outer one.
					if (e.getStatusCode().equals(403) || e.getStatusCode().equals(502) || e.getStatusCode().equals(503)) {
						// Worked check: with 5 attempts, i = 4 gives 5 - (4 + 1) = 0, so the last
						// failure is rethrown instead of sleeping again.
						if ((getUploadRetryAttempts() - (i + 1)) == 0) {
							throw e; // We re-throw the error exception as nothing worked.
						} else {
							logger.warn(e.getMessage(), e);
							Thread.sleep(getSleepTime());
							logger.info("Re-submitting request after waiting " + getSleepTime() + "ms.");
						}
					} else {
						// This is an unknown exception, NOT a retry attempt
						throw e;
					}
				}
			}

			// Also reached when uploadRetryAttempts is 0 or less, because the loop then never
			// assigns response.
			if (response == null || response.trim().equals("")) {
				throw new ECMException(
						"Error : The ECM Document REST Service did not return any data when trying to upload the metadata/bytes for the document.");
			}

			// Convert this response to our wrapper to return.
			JsonObject j = JsonUtils.convert(response);
			// The caller receives a new ECMDocument built from the server's reply, not the
			// Document that was passed in.
			item = new ECMDocument(j);

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new ECMException(e.getMessage(), e);
		}

		return item;
	}

	@Override
	public Document updateDocument(Document document) throws ECMException {

		// The URL is built while the id is still on the document, before the id field is stripped
		// below; the id is not URL-encoded.
		String url = replaceId(API_ENDPOINT_UPDATE, document.getId());
		String response = null;
		Document item = null;

		// Strip out the ID field before saving.
		document.removeField("id");

		// The caller's Document has already lost its id field here, even if the update then fails.
		try {

			String json = document.toJson().toString();

			// One retry after sleepTime on any failure, including 4xx statuses; a second failure
			// is not caught here and reaches the outer catch.
			try {
				response = callRestService(url, HTTP_PUT, json);
			} catch (Exception e) {

				logger.warn(e.getMessage(), e);
				Thread.sleep(getSleepTime()); // Sleep and try one more time.
				logger.info("Re-submitting request for a second attempt after waiting " + getSleepTime() + "ms.");

				response = callRestService(url, HTTP_PUT, json);
			}

			if (response == null || response.trim().equals("")) {
				throw new ECMException("Error : The ECM Document REST Service did not return any data when trying to update the metadata for the document.");
			}

			// Convert this response to our wrapper to return.
			JsonObject j = JsonUtils.convert(response);
			// The result is built from the server's reply, not from the Document that was passed
			// in.
			item = new ECMDocument(j);

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new ECMException(e.getMessage(), e);
		}

		return item;
	}

	@Override
	public void deleteDocument(String id) throws ECMException {
		// The id goes into the path unencoded, and the response body is discarded; success means
		// only that both encryption and a 2xx status went through.
		String url = replaceId(API_ENDPOINT_DELETE, id);
		try {
			try {
				callRestService(url, HTTP_DELETE, null);
			} catch (Exception e) {
				logger.warn(e.getMessage(), e);
				Thread.sleep(getSleepTime()); // Sleep and try one more time.
				logger.info("Re-submitting request for a second attempt after waiting " + getSleepTime() + "ms.");
				callRestService(url, HTTP_DELETE, null);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new ECMException(e.getMessage(), e);
		}
	}

	/**
	 * The placeholder is a regular expression, and id serves as the replacement string, so a '$'
	 * or '\' inside id is read by replaceAll as a group reference or escape. Example: "/file/{id}"
	 * with "abc" gives "/file/abc".
	 */
	private String replaceId(String url, String id) {
		return url.replaceAll("\\{id}", id);
	}

	@Override
	public Document downloadDocument(String id) throws ECMException {
		// Requests only the file data, without the information section, unlike the metadata URL.
		String url = replaceId(API_ENDPOINT_DOWNLOAD, id) + "?information=false&data=true";
		String jsonPayload = null;

		// Metadata comes first in a separate request with its own retry; if that fails, its
		// ECMException propagates here and no request for the bytes is sent.
		Document document = downloadDocumentMetaData(id);

		try {
			try {
				jsonPayload = callRestService(url, HTTP_GET, null);
			} catch (Exception e) {
				logger.warn(e.getMessage(), e);
				Thread.sleep(getSleepTime()); // Sleep and try one more time.
				logger.info("Re-submitting request for a second attempt after waiting " + getSleepTime() + "ms.");
				jsonPayload = callRestService(url,
						HTTP_GET,
						null);
			}

			// A blank body here means no bytes arrived, which is reported as an error rather than
			// returning metadata without content.
			if (jsonPayload == null || jsonPayload.trim().equals("")) {
				throw new ECMException("Error : The ECM Document REST Service did not return any data when trying to download the bytes of the document.");
			}

			// We need to set the bytes on the document we are returning to the caller as we have the metadata from before
			document.setBytes(JsonUtils.pullFileBytesFromJsonString(jsonPayload));
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new ECMException(e.getMessage(), e);
		}

		return document;
	}

	@Override
	public Document downloadDocumentMetaData(String id) throws ECMException {
		// Requests the information section only; the bytes are left off and downloadDocument adds
		// them separately.
		String url = replaceId(API_ENDPOINT_DOWNLOAD, id) + "?information=true";
		String response = null;
		Document item = null;
		try {
			try {
				response = callRestService(url, HTTP_GET, null);
			} catch (Exception e) {
				logger.warn(e.getMessage(), e);
				Thread.sleep(getSleepTime()); // Sleep and try one more time.
				logger.info("Re-submitting request for a second attempt after waiting " + getSleepTime() + "ms.");
				response = callRestService(url, HTTP_GET, null);
			}

			if (response == null || response.trim().equals("")) {
				throw new ECMException("Error : The ECM Document REST Service did not return any data when trying to download the metadata for the document.");
			}

			// Convert this response to our wrapper to return.
			JsonObject j = JsonUtils.convert(response);
			item = new ECMDocument(j);

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new ECMException(e.getMessage(), e);
		}
		return item;
	}

	/**
	 * Returns "" when both dates are null and otherwise fills in the missing bound. Example: a
	 * start date with a null end gives "?startCorpCopyDate=<start>&endCorpCopyDate=<far-future
	 * default>", and a null start with an end date uses the epoch as the start.
	 */
	private String getCorpCopyDateParams(Date startCorpCopyDate, Date endCorpCopyDate) {
		// Start date and end date are optional, but if only one is supplied and the other is null, a default value is used for the other.
		if (startCorpCopyDate == null && endCorpCopyDate == null) {
			return "";
		}
		if (startCorpCopyDate == null) {
			startCorpCopyDate = new Date(0L); // Midnight GMT January 1, 1970
		}
		if (endCorpCopyDate == null) {
			endCorpCopyDate = new Date(2552232246000L); // Default end date far in the future
		}

		SimpleDateFormat sdf = Utils.getStandardDateFormatter();

		// The result begins with "?", so it may only be appended to a URL that has no query string
		// yet, as each caller does. The formatted dates are not URL-encoded.
		return "?startCorpCopyDate=" + sdf.format(startCorpCopyDate) + "&endCorpCopyDate=" + sdf.format(endCorpCopyDate);
	}

	@Override
	public Document[] searchOrderNumberAndStoreNumber(String category, String origin, Integer orderNumber, Integer storeNumber, Date startCorpCopyDate, Date endCorpCopyDate)
		throws ECMException {
		// Path layout: /information/orderNumber/origin/category/orderNumber/storeNumber. Only
		// origin is encoded, and a null Integer is concatenated as the text "null".
		String url = API_ENDPOINT_SEARCH + "/orderNumber/" + encode(origin) + "/" + category + "/" + orderNumber + "/" + storeNumber;
		url += getCorpCopyDateParams(startCorpCopyDate, endCorpCopyDate);
		try {
			return runGetSearch(url);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new ECMException(e.getMessage(), e);
		}
	}

	@Override
	public Document[] searchDMSImageIdAndStoreNumber(String category, String origin, Integer dmsImageId, Integer storeNumber, Date startCorpCopyDate, Date endCorpCopyDate)
		throws ECMException {
		// Same layout as the order-number search, under the dmsImageId segment.
		String url = API_ENDPOINT_SEARCH + "/dmsImageId/" + encode(origin) + "/" + category + "/" + dmsImageId + "/" + storeNumber;
		url += getCorpCopyDateParams(startCorpCopyDate, endCorpCopyDate);
		try {
			return runGetSearch(url);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new ECMException(e.getMessage(), e);
		}
	}

	@Override
	public Document[] searchPrimaryCustomerIdAndStoreNumber(String category, String origin, Integer classicCustomerId, Integer storeNumber, Date startCorpCopyDate, Date endCorpCopyDate)
		throws ECMException {
		// Shares the classicCustomer prefix with searchPrimaryCustomerId and differs by the extra
		// storeNumber segment.
		String url = API_ENDPOINT_SEARCH + "/classicCustomer/" + encode(origin) + "/" + category + "/" + classicCustomerId + "/" + storeNumber;
		url += getCorpCopyDateParams(startCorpCopyDate, endCorpCopyDate);
		try {
			return runGetSearch(url);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new ECMException(e.getMessage(), e);
		}
	}

	@Override
	public Document[] searchVehicleIdentificationNumber(String category, String origin, String vehicleIdentificationNumber, Date startCorpCopyDate, Date endCorpCopyDate) throws ECMException {
		String url = API_ENDPOINT_SEARCH + "/vin/" + encode(origin) + "/" + category + "/" + vehicleIdentificationNumber;
		url += getCorpCopyDateParams(startCorpCopyDate, endCorpCopyDate);
		try {
			return runGetSearch(url);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new ECMException(e.getMessage(), e);
		}
	}

	@Override
	public Document[] searchStockNumber(String category, String origin, Integer stockNumber, Date startCorpCopyDate, Date endCorpCopyDate) throws ECMException {
		String url = API_ENDPOINT_SEARCH + "/stockNumber/" + encode(origin) + "/" + category + "/" + stockNumber;
		url += getCorpCopyDateParams(startCorpCopyDate, endCorpCopyDate);
		try {
			return runGetSearch(url);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new ECMException(e.getMessage(), e);
		}
	}

	@Override
	public Document[] searchId(String category, String origin, String id, Date startCorpCopyDate, Date endCorpCopyDate) throws ECMException {
		// Category and origin are ignored here; the path holds only the unencoded id, and the
		// optional corp-copy dates are still appended.
		String url = API_ENDPOINT_SEARCH + "/ecmId/" + id;
		url += getCorpCopyDateParams(startCorpCopyDate, endCorpCopyDate);
		try {
			return runGetSearch(url);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new ECMException(e.getMessage(), e);
		}
	}

	@Override
	public Document[] searchCorpCopyDate(String category, String origin, Date startCorpCopyDate, Date endCorpCopyDate) throws ECMException {

		// Both dates are required because they are path segments here rather than optional query
		// parameters, so no corp-copy query string is added.
		if (startCorpCopyDate == null) {
			throw new ECMException("Error : The startCorpCopyDate is null and is required to have a value");
		}

		if (endCorpCopyDate == null) {
			throw new ECMException("Error : The endCorpCopyDate is null and is required to have a value");
		}

		SimpleDateFormat sdf = Utils.getStandardDateFormatter();
		String url = API_ENDPOINT_SEARCH + "/corpCopyDate/" + encode(origin) + "/" + category + "/" + sdf.format(startCorpCopyDate) + "/" + sdf.format(endCorpCopyDate);
		try {
			return runGetSearch(url);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new ECMException(e.getMessage(), e);
		}
	}

	@Override
	public Document[] searchInvoiceNumber(String category, String origin, String invoiceNumber, Date startCorpCopyDate, Date endCorpCopyDate) throws ECMException {
		String url = API_ENDPOINT_SEARCH + "/invoice/" + encode(origin) + "/" + category + "/" + invoiceNumber;
		url += getCorpCopyDateParams(startCorpCopyDate, endCorpCopyDate);
		try {
			return runGetSearch(url);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new ECMException(e.getMessage(), e);
		}
	}

	@Override
	public Document[] searchStoreNumber(String category, String origin, Integer storeNumber, Date startCorpCopyDate, Date endCorpCopyDate) throws ECMException {
		String url = API_ENDPOINT_SEARCH + "/storeNumber/" + encode(origin) + "/" + category + "/" + storeNumber;
		url += getCorpCopyDateParams(startCorpCopyDate, endCorpCopyDate);
		try {
			return runGetSearch(url);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new ECMException(e.getMessage(), e);
		}
	}

	@Override
	public Document[] searchPoNumber(String category, String origin, Integer poNumber, Date startCorpCopyDate, Date endCorpCopyDate) throws ECMException {
		String url = API_ENDPOINT_SEARCH + "/poNumber/" + encode(origin) + "/" + category + "/" + poNumber;
		url += getCorpCopyDateParams(startCorpCopyDate, endCorpCopyDate);
		try {
			return runGetSearch(url);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new ECMException(e.getMessage(), e);
		}
	}

	@Override
	public Document[] searchDealerId(String category, String origin, String dealerId, Date startCorpCopyDate, Date endCorpCopyDate) throws ECMException {
		// Unlike the numeric searches above, every text segment here is encoded, so spaces and
		// slashes in the values cannot split the path.
		String url = API_ENDPOINT_SEARCH + "/dealerId/" + encode(origin) + "/" + encode(category) + "/" + encode(dealerId);
		url += getCorpCopyDateParams(startCorpCopyDate, endCorpCopyDate);
		try {
			return runGetSearch(url);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new ECMException(e.getMessage(), e);
		}
	}

	@Override
	public Document[] searchDealerIdentifier(String category, String origin, String dealerIdentifier, Date startCorpCopyDate, Date endCorpCopyDate) throws ECMException {
		String url = API_ENDPOINT_SEARCH + "/dealerIdentifier/" + encode(origin) + "/" + encode(category) + "/" + encode(dealerIdentifier);
		url += getCorpCopyDateParams(startCorpCopyDate, endCorpCopyDate);
		try {
			return runGetSearch(url);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new ECMException(e.getMessage(), e);
		}
	}

	@Override
	public Document[] searchDealerName(String category, String origin, String dealerName, Date startCorpCopyDate, Date endCorpCopyDate) throws ECMException {
		String url = API_ENDPOINT_SEARCH + "/dealerName/" + encode(origin) + "/" + encode(category) + "/" + encode(dealerName);
		url += getCorpCopyDateParams(startCorpCopyDate, endCorpCopyDate);
		try {
			return runGetSearch(url);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new ECMException(e.getMessage(), e);
		}
	}

	@Override
	public Document[] searchRepresentativeName(String category, String origin, String representativeName, Date startCorpCopyDate, Date endCorpCopyDate) throws ECMException {
		String url = API_ENDPOINT_SEARCH + "/representativeName/" + encode(origin) + "/" + encode(category) + "/" + encode(representativeName);
		url += getCorpCopyDateParams(startCorpCopyDate, endCorpCopyDate);
		try {
			return runGetSearch(url);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new ECMException(e.getMessage(), e);
		}
	}

	@Override
	public Document[] searchRepresentativeNameAndDocumentType(String category, String origin, String representativeName, String documentType, Date startCorpCopyDate, Date endCorpCopyDate)
		throws ECMException {
		String url =
				API_ENDPOINT_SEARCH + "/representativeNameDocType/" + encode(origin) + "/" + encode(category) + "/" + encode(representativeName) + "/" + encode(documentType);
		url += getCorpCopyDateParams(startCorpCopyDate, endCorpCopyDate);
		try {
			return runGetSearch(url);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new ECMException(e.getMessage(), e);
		}
	}

	@Override
	public Document[] searchDocumentType(String category, String origin, String documentType, Date startCorpCopyDate, Date endCorpCopyDate) throws ECMException {
		String url = API_ENDPOINT_SEARCH + "/documentType/" + encode(origin) + "/" + encode(category) + "/" + encode(documentType);
		url += getCorpCopyDateParams(startCorpCopyDate, endCorpCopyDate);
		try {
			return runGetSearch(url);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new ECMException(e.getMessage(), e);
		}
	}

	@Override
	public Document[] searchPrimaryCustomerId(String category, String origin, Integer classicCustomerId, Date startCorpCopyDate, Date endCorpCopyDate) throws ECMException {
		// Same prefix as searchPrimaryCustomerIdAndStoreNumber, one segment shorter; category is
		// encoded here, unlike there.
		String url = API_ENDPOINT_SEARCH + "/classicCustomer/" + encode(origin) + "/" + encode(category) + "/" + classicCustomerId;
		url += getCorpCopyDateParams(startCorpCopyDate, endCorpCopyDate);
		try {
			return runGetSearch(url);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new ECMException(e.getMessage(), e);
		}
	}

	@Override
	public Document[] searchLoanNumber(String category, String origin, String loanNumber, Date startCorpCopyDate, Date endCorpCopyDate) throws ECMException {
		String url = API_ENDPOINT_SEARCH + "/loanNumber/" + encode(origin) + "/" + encode(category) + "/" + encode(loanNumber);
		url += getCorpCopyDateParams(startCorpCopyDate, endCorpCopyDate);
		try {
			return runGetSearch(url);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new ECMException(e.getMessage(), e);
		}
	}

	@Override
	public Document[] searchExpirationDate(String category, String origin, Date startExpirationDate, Date endExpirationDate, Date startCorpCopyDate, Date endCorpCopyDate) throws ECMException {

		// The expiration range is required as path segments, while the corp-copy range stays
		// optional and goes into the query string.
		if (startExpirationDate == null) {
			throw new ECMException("Error : The startExpirationDate is null and is required to have a value");
		}

		if (endExpirationDate == null) {
			throw new ECMException("Error : The endExpirationDate is null and is required to have a value");
		}

		SimpleDateFormat sdf = Utils.getStandardDateFormatter();
		String url = API_ENDPOINT_SEARCH + "/expirationDate/" + encode(origin) + "/" + encode(category) + "/" + sdf.format(startExpirationDate) + "/" + sdf.format(endExpirationDate);
		url += getCorpCopyDateParams(startCorpCopyDate, endCorpCopyDate);
		try {
			return runGetSearch(url);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new ECMException(e.getMessage(), e);
		}
	}

	@Override
	public Document[] searchLoanNumberAndStatementDate(String category, String origin, String loanNumber, Date startStmtDate, Date endStmtDate, Date startCorpCopyDate, Date endCorpCopyDate)
		throws ECMException {
		if (startStmtDate == null) {
			throw new ECMException("Error : The startStmtDate is null and is required to have a value");
		}
		if (endStmtDate == null) {
			throw new ECMException("Error : The endStmtDate is null and is required to have a value");
		}
		SimpleDateFormat sdf = Utils.getStandardDateFormatter();
		// Shares the loanNumber prefix with searchLoanNumber; the two extra date segments are what
		// separate the two searches.
		String url = API_ENDPOINT_SEARCH + "/loanNumber/" + encode(origin) + "/" + encode(category) + "/" + encode(loanNumber) + "/" + sdf.format(startStmtDate) + "/" + sdf.format(endStmtDate);
		url += getCorpCopyDateParams(startCorpCopyDate, endCorpCopyDate);
		try {
			return runGetSearch(url);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new ECMException(e.getMessage(), e);
		}
	}

	/**
	 * Shared by all searches: one GET, one retry after sleepTime on any failure, then a second
	 * failure propagates to the calling search method, which wraps it.
	 */
	private Document[] runGetSearch(String url)
		throws InterruptedException, ParseException, CertificateException, IOException, EncryptionException, KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException,
		ECMException {
		String response = null;
		try {
			response = callRestService(url, HTTP_GET, null);
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
			Thread.sleep(getSleepTime()); // Sleep and try one more time.
			logger.info("Re-submitting request for a second attempt after waiting " + getSleepTime() + "ms.");
			response = callRestService(url, HTTP_GET, null);
		}

		// The URL is put in the message so that a blank search reply can be traced to its request.
		if (response == null || response.trim().equals("")) {
			throw new ECMException("Error : The ECM Document REST Service did not return any data when calling the search service with the following url: " + url);
		}

		// Parsing the decrypted JSON and building the Document array are left to
		// StandardSearchResponse.
		SearchResponse searchResponse = new StandardSearchResponse(response);

		return searchResponse.getResults();
	}

	// ==============================================
	// End ECM REST SERVICE API Methods
	// ==============================================

	// ==============================================
	// START Crypto Methods
	// ==============================================
	private String encryptData(String data)
		throws ParseException, CertificateException, EncryptionException, IOException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, ECMException {
		// Encrypts the whole payload (path "$") into a JSON object whose encrypted value sits in
		// the field "encryptedValue". getEcmPublicCertificate may fetch the certificate over the
		// network at this point.
		JweConfig jweConfig = JweConfigBuilder.aJweEncryptionConfig().withEncryptionCertificate(getEcmPublicCertificate()).withEncryptionPath("$", "$")
				.withEncryptedValueFieldName("encryptedValue").build();
		String encryptedValue = JweEncryption.encryptPayload(data, jweConfig);
		return encryptedValue;
	}

	private PrivateKey getPayloadEncryptionPrivateKey() throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
		// The cast assumes the alias resolved in init names a private-key entry.
		return (PrivateKey) payloadEncryptionKeyStore.getKey(payloadEncryptionCertificateAlias, payloadEncryptionPassword);
	}

	private X509Certificate getPayloadEncryptionPublicKey() throws KeyStoreException {
		return (X509Certificate) payloadEncryptionKeyStore.getCertificate(payloadEncryptionCertificateAlias);
	}

	private String decryptData(String data) throws EncryptionException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
		// Mirror of encryptData: reads "$.encryptedValue" from the reply, decrypts it with the
		// payload private key and puts the plaintext at the root.
		JweConfig jweConfig = new JweConfigBuilder().withDecryptionKey(getPayloadEncryptionPrivateKey()).withDecryptionPath("$.encryptedValue", "$").build();
		String decrypted = JweEncryption.decryptPayload(data, jweConfig);
		return decrypted;
	}
	// ==============================================
	// End Crypto Methods
	// ==============================================

	// ==============================================
	// START REST SERVICE CLIENT METHODS
	// ==============================================
	public String callRestService(String url, int type, String data)
		throws ParseException, IOException, CertificateException, EncryptionException, KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException, ECMException {
		// Encrypting overload; only fetchPublicCertificate passes false, through the four-argument
		// form.
		return callRestService(url, type, data, true);
	}

	/**
	 * Sends one request of the given kind and returns the decrypted body on 2xx. Any other status
	 * becomes an ECMException carrying the status code, which uploadDocument's retry logic
	 * inspects.
	 */
	public String callRestService(String url, int type, String data, boolean payloadEncryption)
		throws ParseException, IOException, CertificateException, EncryptionException, KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException, ECMException {
		// Callers pass relative paths; the prefix is added here, so a path passed in must not
		// already contain baseUrl.
		url = baseUrl + url;

		// Encrypt the request payload, if appropriate
		if (payloadEncryption && data != null) {
			// Only bodies are encrypted; GET, DELETE and HEAD pass null and skip this, though they
			// still send the certificate header.
			data = encryptData(data);
		}

		// The data logged here is the encrypted body, not the plaintext, because encryption has
		// already run.
		logger.debug("Url: " + url + " Type: " + type + " Data: " + data);

		String responseBody = null;
		CloseableHttpResponse response = null;
		if (type == HTTP_GET) {
			HttpGet httpGet = new HttpGet(url);
			// The header is skipped only for unencrypted calls, which is how
			// fetchPublicCertificate avoids needing the payload certificate.
			if (payloadEncryption) {
				httpGet.setHeader(HEADER_CERTIFICATE_NAME, getBase64EncodedCertificate(getPayloadEncryptionPublicKey()));
			}
			if (apikey != null) {
				httpGet.setHeader(HEADER_API_KEY, apikey);
			}
			response = client.execute(httpGet);
			logger.debug("GET Response: " + response);
		} else if (type == HTTP_POST) {
			// Send a HEAD request to the upload endpoint before the POST; any failure of it is ignored.
			try {
				// This nested call prefixes baseUrl itself and sends no body. Any exception from
				// it, including a non-2xx status, is discarded, so the POST below goes out
				// whatever the HEAD returns.
				callRestService(API_ENDPOINT_UPLOAD, HTTP_HEAD, null);
			} catch (Exception e) {}

			HttpPost httpPost = new HttpPost(url);
			// Asks the server to confirm with 100-continue before the client sends the body.
			httpPost.setHeader("Expect", "100-continue");
			if (payloadEncryption) {
				httpPost.setHeader(HEADER_CERTIFICATE_NAME, getBase64EncodedCertificate(getPayloadEncryptionPublicKey()));
			}
			if (apikey != null) {
				httpPost.setHeader(HEADER_API_KEY, apikey);
			}
			// The entity holds the encrypted JSON when payloadEncryption is on, and the raw data
			// when it is off.
			StringEntity entity = new StringEntity(data);
			httpPost.setEntity(entity);
			httpPost.setHeader("Content-type", "application/json");
			response = client.execute(httpPost);
			logger.debug("POST Response: " + response);
		} else if (type == HTTP_PUT) {
			HttpPut httpPut = new HttpPut(url);
			if (payloadEncryption) {
				httpPut.setHeader(HEADER_CERTIFICATE_NAME, getBase64EncodedCertificate(getPayloadEncryptionPublicKey()));
			}
			if (apikey != null) {
				httpPut.setHeader(HEADER_API_KEY, apikey);
			}
			StringEntity entity = new StringEntity(data);
			httpPut.setEntity(entity);
			httpPut.setHeader("Content-type", "application/json");
			response = client.execute(httpPut);
			logger.debug("PUT Response: " + response);
		} else if (type == HTTP_DELETE) {
			HttpDelete httpDelete = new HttpDelete(url);
			if (payloadEncryption) {
				httpDelete.setHeader(HEADER_CERTIFICATE_NAME, getBase64EncodedCertificate(getPayloadEncryptionPublicKey()));
			}
			if (apikey != null) {
				httpDelete.setHeader(HEADER_API_KEY, apikey);
			}
			response = client.execute(httpDelete);
			logger.debug("DELETE Response: " + response);
		} else if (type == HTTP_HEAD) {
			HttpHead httpHead = new HttpHead(url);
			if (payloadEncryption) {
				httpHead.setHeader(HEADER_CERTIFICATE_NAME, getBase64EncodedCertificate(getPayloadEncryptionPublicKey()));
			}
			if (apikey != null) {
				httpHead.setHeader(HEADER_API_KEY, apikey);
			}
			response = client.execute(httpHead);
			logger.debug("HEAD Response: " + response);
		} else {
			// A RuntimeException, so it is not an ECMException and is not a status-code retry case
			// in uploadDocument.
			throw new RuntimeException("Error : Not able to process the HTTP Type of " + type);
		}

		int statusCode = response.getCode();

		logger.debug("Status Code: " + statusCode);

		// Only 2xx counts as success; redirects and other codes fall to the error branch.
		if ((statusCode >= 200 && statusCode < 300)) {
			responseBody = EntityUtils.toString(response.getEntity(), "UTF-8");
			response.close();
			// Blank bodies, as from DELETE or HEAD, are returned as they are, without decryption.
			if (payloadEncryption && responseBody != null && responseBody.trim().length() > 0) {
				responseBody = decryptData(responseBody);
			}
			logger.debug("Response: " + responseBody);
		} else {
			// A status code outside the 2xx range occurred
			responseBody = EntityUtils.toString(response.getEntity(), "UTF-8");
			// The reason phrase is appended directly after the body with no separator, and that
			// text becomes the exception message.
			responseBody += response.getReasonPhrase();
			response.close();

			// The status code travels with the exception so that callers can tell retryable
			// statuses from others.
			throw new ECMException("Exception: " + responseBody, statusCode);
		}
		return responseBody;
	}

	/**
	 * Encodes the DER form of the certificate with Utils.encode; fetchPublicCertificate uses
	 * Utils.decode in the reverse direction.
	 */
	private String getBase64EncodedCertificate(Certificate cert) throws ParseException, CertificateException, IOException, EncryptionException {
		return Utils.encode(cert.getEncoded());
	}

	/**
	 * Refetches when more than the cache period has passed since the last fetch. Example with one
	 * hour: fetched at T, a call at T+30 min compares T-30 min > T, which is false, so the cached
	 * certificate is kept; at T+61 min, T+1 min > T is true, so it is fetched again.
	 */
	public Certificate getEcmPublicCertificate() throws ParseException, CertificateException, IOException, EncryptionException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, ECMException {
		long now = new Date().getTime();
		if ((now - getEcmPublicCertificateCacheTime()) > ecmPublicCertificateLastFetchTime) {
			// The cached certificate has expired, so fetch the public certificate again
			ecmPublicCertificate = fetchPublicCertificate();
			ecmPublicCertificateLastFetchTime = now;
		}
		// Covers a first call in which now minus a very large cache period is not above 0, so the
		// expiry test failed while nothing had been fetched yet.
		if (ecmPublicCertificate == null) {
			ecmPublicCertificate = fetchPublicCertificate();
			ecmPublicCertificateLastFetchTime = now;
		}
		return ecmPublicCertificate;
	}

	/**
	 * Reads the encoded certificate straight from the reply body and parses it as X.509; a
	 * decoding or parsing failure propagates to the caller.
	 */
	private Certificate fetchPublicCertificate()
		throws ParseException, IOException, CertificateException, EncryptionException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, ECMException {
		String response = null;

		try {
			// payloadEncryption is false because encrypting here would call
			// getEcmPublicCertificate again and recurse. The retry below runs at once, without
			// sleepTime.
			response = callRestService(API_ENDPOINT_PUBLIC_CERTIFICATE, HTTP_GET, null, false);
		} catch (Exception e) {
			// Retry once; if it fails again, the exception is thrown up the chain.
			response = callRestService(API_ENDPOINT_PUBLIC_CERTIFICATE,
					HTTP_GET,
					null,
					false);
		}

		// An empty string passes this check and fails later, in decoding or certificate parsing.
		if (response == null) {
			throw new ECMException("Error : Not able to fetch the public certificate from the server.");
		}

		// The reply body is taken as the whole encoded certificate, with no JSON unwrapping.
		byte[] certBytes = Utils.decode(response);

		// Convert to certificate object for use later on
		CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
		// Parsed from memory, so no stream needs closing.
		Certificate cert = certFactory.generateCertificate(new ByteArrayInputStream(certBytes));

		return cert;
	}

	// ==============================================
	// End REST SERVICE CLIENT Methods
	// ==============================================

	private String encode(String s) throws ECMException {
		// Encodes one path segment. URLEncoder produces form encoding, so '/' becomes %2F and a
		// null argument makes URLEncoder throw a NullPointerException.
		try {
			s = URLEncoder.encode(s, StandardCharsets.UTF_8.toString());
		} catch (UnsupportedEncodingException e) {
			logger.error(e.getMessage(), e);
			throw new ECMException(e.getMessage(), e);
		}
		// Form encoding writes spaces as '+', which a path would not read back as a space. A
		// literal '+' has already become %2B, so only spaces change. Example: "a b+c" becomes
		// "a+b%2Bc" and then "a%20b%2Bc".
		s = s.replaceAll("\\+", "%20");
		return s;
	}
}
