/*
 * Wraps the Pipedrive REST API to turn a company signup record into an organization, a contact
 * person and a deal, and later to update that person and deal. createDeal and updateDeal each
 * accept a JSON string, a map or a JsonNode; the string and map forms convert to a JsonNode, call
 * the JsonNode form and convert the result back. Input fields pass through dataCleanser before any
 * request, and every request goes through one of four send helpers that share the key, base URL
 * and ObjectMapper set in the constructor. createDeal runs search, organization, person and deal
 * calls in that order, each needing the id from the one before, and deletes what it created when a
 * later step fails.
 */
package com.evrinix;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class for making and cleaning Pipedrive Api calls.
 */

public class Pipedrive {

	private static final Log log = LogFactory.getLog("com.evrinix.pipedrive");

	/**
	 * These four classes let clearString fold å and ä to a and ö to o, in both cases, before
	 * unsupported characters are stripped.
	 */
	private static final String SWEDISH_A_LOWER = "[åä]";
	private static final String SWEDISH_A_UPPER = "[ÅÄ]";
	private static final String SWEDISH_O_LOWER = "[ö]";
	private static final String SWEDISH_O_UPPER = "[Ö]";
	/**
	 * Negated class matching runs of 1 to 254 characters outside the allowed set (space, the
	 * listed punctuation, ASCII and Swedish letters, digits), so replaceAll with it deletes them;
	 * "Acme™ AB" becomes "Acme AB".
	 */
	private static final String SUPPORTED_CHARACTERS = "[^ !\"#$%&'()*\\^\\+\\-\\.,:/\\<=>\\?@_a-zåäöA-ZÅÄÖ0-9{|}~]{1,254}";
	/**
	 * Matches any single character that isn't a lowercase hex digit; it reduces the id field to
	 * a-f and 0-9.
	 */
	private static final String ID_SUPPORTED_CHARACTERS = "[^a-f0-9]";
	/**
	 * Exactly 40 lowercase hex characters is the only form both constructor keys accept; uppercase
	 * letters don't match.
	 */
	private static final String HASH_VALID_CHARACTERS = "^[a-f0-9]{40}$";
	/**
	 * Runs of characters other than digits, plus, hyphen and space, which are removed from phone
	 * numbers.
	 */
	private static final String PHONE_SUPPORTED_CHARACTERS = "[^0-9\\+\\- ]{1,254}";
	/**
	 * 3628800 seconds is 42 days; times 1000 gives milliseconds to add to the current time for the
	 * deal's expected close date.
	 */
	private static final long SIX_WEEKS = (3628800L * 1000);
	/**
	 * Formats an instant as yyyy-MM-dd in the JVM's default zone, so the close date depends on the
	 * host's time zone.
	 */
	private static final DateTimeFormatter ISO_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault());

	/**
	 * Appended right after "?api_token=" when each request URL is built.
	 */
	private String apiKey;
	/**
	 * Base address of the API, from the system property pipedrive.url.
	 */
	private String apiUrl;
	/**
	 * Used as a field name in the deal payload, under which addADeal stores the admin link.
	 */
	private String signupLinkKey;
	/**
	 * Shared for building request bodies, parsing responses and converting inputs.
	 */
	private ObjectMapper objMapper;

	/**
	 * Both keys are checked before anything is stored; a null key throws NullPointerException from
	 * matches.
	 */
	public Pipedrive(String apiKey, String signupLinkKey) {
		this.objMapper = new ObjectMapper();
		if (!apiKey.matches(HASH_VALID_CHARACTERS)) {
			log.error("Invalid API Key, must be 40 characters in lenght and contain numbers: 0 to 9 and letters from lowercase: a-z and UPPERCASE: A-Z.");
			throw new InvalidKey(apiKey);
		}

		if (!signupLinkKey.matches(HASH_VALID_CHARACTERS)) {
			log.error("Invalid signupHash Key, must be 40 characters in lenght and contain numbers: 0 to 9 and letters from lowercase: a-z and UPPERCASE: A-Z.");
			throw new InvalidKey(signupLinkKey);
		}
		
		this.signupLinkKey = signupLinkKey;
		this.apiKey = apiKey;
		// Read once here, so changing the property later has no effect on this instance.
		this.apiUrl = System.getProperty("pipedrive.url", "https://api.pipedrive.com/v1");
	}

	private String getAPIKey() {
		return this.apiKey;
	}

	private String getSignupKey() {
		return this.signupLinkKey;
	}
	
	@SuppressWarnings("unchecked")
	private Map<String, Object> parseToMap(JsonNode response) throws JsonParseException, JsonMappingException, IOException {
		Map<String, Object> map = objMapper.readValue(response.toString(), Map.class);
		return map;
	}

	/**
	 * Returns the connection before it is opened; callers set the method and streams, and the JSON
	 * content and accept headers apply to every request.
	 */
	private HttpURLConnection prepareHttpCon(String url) throws MalformedURLException, IOException {
		URL li = new URL(url);
		HttpURLConnection con = (HttpURLConnection) li.openConnection();
		con.setRequestProperty("Content-Type", "application/json");
		con.setRequestProperty("Accept", "application/json");
		return con;
	}
	
	/**
	 * The link must end with "?api_token=" so the key appended next completes the query; the UTF-8
	 * body is written before the status code is read, which sends the request.
	 */
	private JsonNode sendPipeDriveApiCallPut(String link, String data) throws MalformedURLException, IOException {
		HttpURLConnection con = prepareHttpCon(this.apiUrl + link + this.getAPIKey());
		con.setDoOutput(true);
		con.setRequestMethod("PUT");
		DataOutputStream wr = null;
		wr = new DataOutputStream(con.getOutputStream());
		wr.write(data.getBytes(StandardCharsets.UTF_8));
		wr.flush();
		wr.close();
		// An error status still carries the API's JSON answer, with success false.
		// The connection is closed even when reading the response fails.
		try {
			return objMapper.readTree(con.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST ? con.getInputStream() : con.getErrorStream());
		} finally{
			con.disconnect();
		}
	}
	
	/**
	 * Here data goes after the key, so it must begin with "&"; GET is HttpURLConnection's default
	 * method.
	 */
	private JsonNode sendPipeDriveApiCallGet(String link, String data) throws MalformedURLException, IOException {
		HttpURLConnection con = prepareHttpCon(this.apiUrl + link + this.getAPIKey() + data);
		con.setDoInput(true);
		try {
			return objMapper.readTree(con.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST ? con.getInputStream() : con.getErrorStream());
		} finally{
			con.disconnect();
		}
	}
	
	/**
	 * Here data is the record id, placed in the path before the token: link "/deals/" and id "42"
	 * give "/deals/42?api_token=" followed by the key.
	 */
	private JsonNode sendPipeDriveApiCallDelete(String link, String data) throws MalformedURLException, IOException {
		HttpURLConnection con = prepareHttpCon(this.apiUrl + link + data + "?api_token=" + this.getAPIKey());
		
		con.setDoOutput(true);
		con.setRequestMethod("DELETE");
		try {
			return objMapper.readTree(con.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST ? con.getInputStream() : con.getErrorStream());
		} finally{
			con.disconnect();
		}
	}

	/**
	 * Writing to the output stream makes HttpURLConnection send a POST; the body is written before
	 * the status is read.
	 */
	private JsonNode sendPipeDriveApiCallPost(String link, String data) throws MalformedURLException, IOException {
		HttpURLConnection con = prepareHttpCon(this.apiUrl + link + this.getAPIKey());
		con.setDoOutput(true);
		con.setDoInput(true);
		DataOutputStream wr = null;
		wr = new DataOutputStream(con.getOutputStream());
		wr.write(data.getBytes(StandardCharsets.UTF_8));
		wr.flush();
		wr.close();
		try {
			return objMapper.readTree(con.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST ? con.getInputStream() : con.getErrorStream());
		} finally{
			con.disconnect();
		}
	}

	/**
	 * The close date is six weeks from now, value and currency are fixed at 2000 SEK, and the
	 * admin link is built from the cleansed company id.
	 */
	private JsonNode addADeal(String companyName, String peopleId, String organizationId, String id) throws MalformedURLException, IOException {
		Date time = new Date(System.currentTimeMillis() + SIX_WEEKS);
		ObjectNode data = objMapper.createObjectNode();
		data.put("title", companyName + " deal");
		data.put("person_id", peopleId);
		data.put("org_id", organizationId);
		data.put("value", 2000);
		data.put("currency", "SEK");
		data.put("expected_close_date", ISO_DATE_FORMAT.format(time.toInstant()));
		data.put(this.getSignupKey(), "https://app.example/admin/#companies/" + id + "/users");
		return sendPipeDriveApiCallPost("/deals?api_token=", data.toString());
	}

	/**
	 * Sends only the new title in the PUT body.
	 */
	private JsonNode updateADeal(String dealId, String companyName) throws MalformedURLException, IOException {
		ObjectNode data = objMapper.createObjectNode();
		data.put("title", companyName + " deal");
		return sendPipeDriveApiCallPut("/deals/" + dealId + "?api_token=", data.toString());
	}
	
	/**
	 * Returns the API's JSON answer as is; a success flag of false in it is not turned into an
	 * exception.
	 */
	public JsonNode deleteADeal(String dealId) throws MalformedURLException, IOException {
		return sendPipeDriveApiCallDelete("/deals/", dealId);
	}

	private JsonNode addAnOrganization(String companyName) throws MalformedURLException, IOException {
		ObjectNode data = objMapper.createObjectNode();
		data.put("name", companyName);
		return sendPipeDriveApiCallPost("/organizations?api_token=", data.toString());
	}

	public JsonNode deleteAnOrganization(String orgId) throws MalformedURLException, IOException {
		return sendPipeDriveApiCallDelete("/organizations/", orgId);
	}

	/**
	 * URLEncoder turns spaces into "+", which is replaced by "%20"; limit=1 is enough because
	 * createDeal only checks whether any match exists.
	 */
	private JsonNode findOrganizationByName(String companyName) throws MalformedURLException, IOException {
		String data = "&term=" + URLEncoder.encode(companyName, "UTF-8").replaceAll("\\+", "%20") + "&limit=1";
		return sendPipeDriveApiCallGet("/organizations/find?api_token=", data);
	}

	/**
	 * createDeal passes the invoice contact as the name; the marketing status is always set to
	 * subscribed.
	 */
	private JsonNode addAPerson(String companyName, String invoiceEmail, String invoicePhoneNumber, String organizationId) throws MalformedURLException, IOException {
		ObjectNode data = objMapper.createObjectNode();
		data.put("name", companyName);
		data.put("email", invoiceEmail);
		data.put("phone", invoicePhoneNumber);
		data.put("org_id", organizationId);
		data.put("marketing_status", "subscribed");
		return sendPipeDriveApiCallPost("/persons?api_token=", data.toString());
	}

	private JsonNode updateAPerson(String personId, String name, String email, String phone) throws MalformedURLException, IOException {
		ObjectNode data = objMapper.createObjectNode();
		data.put("name", name);
		data.put("email", email);
		data.put("phone", phone);
		return sendPipeDriveApiCallPut("/persons/" + personId + "?api_token=", data.toString());
	}

	public JsonNode deleteAPerson(String personId) throws MalformedURLException, IOException {
		return sendPipeDriveApiCallDelete("/persons/", personId);
	}

	/**
	 * Invalid JSON text raises a Jackson processing exception.
	 */
	public JsonNode convertCompany(String message) throws JsonProcessingException, IOException {
		return objMapper.readTree(message);
	}
	
	/**
	 * Converts the map into a tree without going through text.
	 */
	public JsonNode convertCompany(Map<String,Object> map) throws JsonProcessingException, IOException {
		return objMapper.valueToTree(map);
	}
	
	/**
	 * Returns the result node as JSON text.
	 */
	public String createDeal(String message) throws JsonProcessingException, IOException, PipedriveApiException {
		return this.createDeal(convertCompany(message)).toString();
	}
	
	/**
	 * The result tree is turned back into a map through parseToMap.
	 */
	public Map<String, Object> createDeal(Map<String, Object> map) throws JsonProcessingException, IOException, IllegalArgumentException, PipedriveApiException {
		return this.parseToMap(this.createDeal(convertCompany(map)));
	}

	/**
	 * Swedish letters are folded first so they come out as ASCII, then unsupported runs are
	 * stripped; "Måla Öst!" becomes "Mala Ost!".
	 */
	private String clearString(String string) {
		string = string.replaceAll(SWEDISH_A_LOWER, "a");
		string = string.replaceAll(SWEDISH_A_UPPER, "A");
		string = string.replaceAll(SWEDISH_O_LOWER, "o");
		string = string.replaceAll(SWEDISH_O_UPPER, "O");
		string = string.replaceAll(SUPPORTED_CHARACTERS, "");
		return string;
	}

	/**
	 * Copies only five fields into a new node. Each must be present and textual: a missing field
	 * makes get return null, and a non-text value makes textValue return null, so either way a
	 * NullPointerException follows.
	 */
	private JsonNode dataCleanser(JsonNode jsonNode) {
		ObjectNode newNode = objMapper.createObjectNode();
		// The id is cleared, then reduced to lowercase hex, so "AB-12cd" becomes "12cd".
		newNode.put("id", clearString(jsonNode.get("id").textValue()).replaceAll(ID_SUPPORTED_CHARACTERS, ""));
		newNode.put("name", clearString(jsonNode.get("name").textValue()));
		newNode.put("invoice-phone", jsonNode.get("invoice-phone").textValue().replaceAll(PHONE_SUPPORTED_CHARACTERS, ""));
		// The email skips letter folding and only loses unsupported characters, so an "å" stays in
		// it.
		newNode.put("invoice-email", jsonNode.get("invoice-email").textValue().replaceAll(SUPPORTED_CHARACTERS, ""));
		newNode.put("invoice-contact", clearString(jsonNode.get("invoice-contact").textValue()));
		return newNode;
	}
	
	/**
	 * On success, returns a node with organizationId, personId, dealId and success true, each id
	 * stored as its JSON text.
	 */
	public JsonNode createDeal(JsonNode jsonNode) throws MalformedURLException, IOException, PipedriveApiException{
		ObjectNode result = objMapper.createObjectNode();
		JsonNode cleansedPost = dataCleanser(jsonNode);
		JsonNode currentRequest, data;
		try {
			currentRequest = findOrganizationByName(cleansedPost.get("name").textValue());
			data = currentRequest.path("data");			
			
			// A successful search with at least one hit stops the flow before anything is created.
			if(currentRequest.path("success").asBoolean() && data.isArray() && data.size() > 0){
				result.put("organizationDuplicate", true);
				throw new DuplicateOrganizationDetected(currentRequest);
			}
			currentRequest = this.addAnOrganization(cleansedPost.get("name").textValue());
			if (!currentRequest.path("success").asBoolean()) {
				// These exceptions carry the partial result rather than the API response, so their
				// message holds the ids gathered so far.
				throw new OrganizationFailedException(result);
			}
			
			// toString of a numeric id node gives its digits (123 becomes "123"); storing it as
			// text lets the later textValue reads return it.
			result.put("organizationId", currentRequest.path("data").path("id").toString());
						
			currentRequest = this.addAPerson(cleansedPost.path("invoice-contact").textValue(), cleansedPost.get("invoice-email").textValue(),
					cleansedPost.get("invoice-phone").textValue(), currentRequest.path("data").path("id").toString());
			if (!currentRequest.path("success").asBoolean()) {
				throw new PersonFailedException(result);
			}
			
			result.put("personId", currentRequest.path("data").path("id").toString());

			// The ids are read back from result as text.
			currentRequest = this.addADeal(cleansedPost.get("name").textValue(), result.path("personId").textValue(),
					result.path("organizationId").textValue(), cleansedPost.path("id").textValue());
			if (!currentRequest.path("success").asBoolean()) {
				throw new DealFailedException(result);
			}
			
			result.put("dealId", currentRequest.path("data").path("id").toString());
			log.trace("Added new Organization: " + cleansedPost.path("name").textValue() + ". Addede new Person: " + cleansedPost.path("invoice-contact").textValue()
					+ "And created new deal with ID: " + currentRequest.path("data").path("id").toString());
			result.put("success", true);
		} catch (OrganizationFailedException e) {
			log.error("OrganizationFailed : " + e.getMessage());
			throw e;
		} catch (PersonFailedException e) {
			// Removes the organization this call created when person creation fails.
			if(!result.path("organizationDuplicate").asBoolean())
				this.deleteAnOrganization(result.path("organizationId").textValue());
			log.error("PersonFailed : " + e.getMessage());
			throw e;
		} catch (DealFailedException e) {
			// Removes both the organization and the person. The delete answers are ignored, and an
			// IOException from either delete stops the cleanup and propagates in place of the
			// DealFailedException.
			this.deleteAnOrganization(result.path("organizationId").textValue());
			this.deleteAPerson(result.path("personId").textValue());
			log.error("DealFailed : " + e.getMessage());
			throw e;
		} catch(DuplicateOrganizationDetected e){
			log.error("DuplicateOrganizationDeteceted : " + e.getMessage());
			throw e;
		}
		return result;
	}

	public String updateDeal(String message) throws JsonProcessingException, IOException, PipedriveApiException {
		return this.updateDeal(convertCompany(message)).toString();
	}
	
	public Map<String, Object> updateDeal(Map<String, Object> map) throws JsonProcessingException, IOException, IllegalArgumentException, PipedriveApiException {
		return this.parseToMap(this.updateDeal(convertCompany(map)));
	}
	
	/**
	 * The person and deal ids come from the raw input, since dataCleanser keeps only its five
	 * fields; on success an empty node is returned.
	 */
	public JsonNode updateDeal(JsonNode jsonNode) throws MalformedURLException, IOException, PipedriveApiException {
		ObjectNode result = objMapper.createObjectNode();
		String personId = jsonNode.path("pipedrive-person-id").textValue();
		String dealId = jsonNode.path("pipedrive-deal-id").textValue();
		JsonNode cleansedPost = dataCleanser(jsonNode);
		JsonNode currentRequest;
		try {
			// The person is updated before the deal, so a failing person update leaves the deal
			// untouched, while a failing deal update leaves the person update in place.
			currentRequest = this.updateAPerson(personId, cleansedPost.get("invoice-contact").textValue(), cleansedPost.get("invoice-email").textValue(),
					cleansedPost.get("invoice-phone").textValue());
			if (!currentRequest.path("success").asBoolean()) {
				throw new PersonFailedException(result);
			}

			currentRequest = this.updateADeal(dealId, cleansedPost.get("name").textValue());
			if (!currentRequest.path("success").asBoolean()) {
				throw new DealFailedException(result);
			}
		} catch (PersonFailedException e) {
			log.error("PersonUpdateFailed (id: " + personId + "): " + e.getMessage());
			throw e;
		} catch (DealFailedException e) {
			log.error("DealUpdateFailed (id: " + dealId + ") " + e.getMessage());
			throw e;
		}
		return result;
	}

}
