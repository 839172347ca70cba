/*
 * Tests Pipedrive's create, update and delete calls against PipedriveStub, an in-memory HTTP
 * server started once on a free local port whose address reaches the client through the
 * pipedrive.url system property. Each test starts from emptied record maps and a fresh client,
 * then reads the stub's records map directly to check what was stored. Several tests also check
 * that a refused call leaves the stored count unchanged.
 */
package com.evrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDate;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import pipedrive.PipedriveStub;

/**
 * Runs each job of Pipedrive against the stand-in for the Pipedrive API from stubs/.
 */
public class PipedriveTest {

	/**
	 * Both keys are forty lowercase hex characters; the last test uppercases one and shortens the
	 * other to expect InvalidKey.
	 */
	private static final String API_KEY = "0123456789abcdef0123456789abcdef01234567";
	private static final String FIELD_KEY = "fedcba9876543210fedcba9876543210fedcba98";
	private static PipedriveStub stub;
	private final ObjectMapper objMapper = new ObjectMapper();
	private Pipedrive pipedrive;

	@BeforeClass
	public static void startStub() throws Exception {
		// Port 0 lets the stub take any free port, so the URL is built from getPort after it
		// starts and set here, before any test runs.
		stub = new PipedriveStub(0, API_KEY);
		System.setProperty("pipedrive.url", "http://127.0.0.1:" + stub.getPort() + "/v1");
	}

	@AfterClass
	public static void stopStub() {
		stub.stop();
	}

	@Before
	public void setUp() {
		// Empties each kind's map but keeps the maps, since stored and storedCount look kinds up
		// by name; the stub's id counters are not reset, so ids keep rising across tests.
		stub.records.values().forEach(Map::clear);
		pipedrive = new Pipedrive(API_KEY, FIELD_KEY);
	}

	/**
	 * Builds the JSON by concatenation, so name and contact must hold no quote or backslash; the
	 * first test expects the deal field for id AB-12f to end with #companies/12f/users.
	 */
	private static String signup(String name, String contact) {
		return "{\"id\":\"AB-12f\",\"name\":\"" + name + "\",\"invoice-phone\":\"(08) 123 45\",\"invoice-email\":\"åsa@exempel.se\",\"invoice-contact\":\"" + contact + "\"}";
	}

	/**
	 * A signup message that changes the contact and the company name, for updateDeal.
	 */
	private static String update(String personId, String dealId) {
		return "{\"id\":\"1\",\"name\":\"Ny AB\",\"invoice-phone\":\"070-1\",\"invoice-email\":\"åke@ny.se\",\"invoice-contact\":\"Åke Ny\","
				+ "\"pipedrive-person-id\":\"" + personId + "\",\"pipedrive-deal-id\":\"" + dealId + "\"}";
	}

	/**
	 * Uses the id as text because the stub keys records by text; gives null when no such record is
	 * held.
	 */
	private static ObjectNode stored(String kind, JsonNode id) {
		return stub.records.get(kind).get(id.asText());
	}

	/**
	 * Sums over all three kinds, so 3 after one signup means one organization, one person and one
	 * deal.
	 */
	private static int storedCount() {
		return stub.records.values().stream().mapToInt(Map::size).sum();
	}

	@Test
	public void createDealStoresOrganizationPersonAndDeal() throws Exception {
		JsonNode result = objMapper.readTree(pipedrive.createDeal(signup("Åsa Café!", "Örjan Ek")));
		assertTrue(result.path("success").asBoolean());
		ObjectNode person = stored("persons", result.get("personId"));
		ObjectNode deal = stored("deals", result.get("dealId"));
		// The expected values trace the conversion: Åsa Café! becomes Asa Caf!, Örjan Ek becomes
		// Orjan Ek, and (08) 123 45 loses its parentheses.
		assertEquals("Asa Caf!", stored("organizations", result.get("organizationId")).path("name").asText());
		assertEquals("Orjan Ek", person.path("name").asText());
		assertEquals("08 123 45", person.path("phone").asText());
		assertEquals("åsa@exempel.se", person.path("email").asText());
		assertEquals(result.get("organizationId").asText(), person.path("org_id").asText());
		assertEquals("Asa Caf! deal", deal.path("title").asText());
		assertEquals(2000, deal.path("value").asInt());
		assertEquals("SEK", deal.path("currency").asText());
		assertEquals(result.get("personId").asText(), deal.path("person_id").asText());
		assertEquals(result.get("organizationId").asText(), deal.path("org_id").asText());
		assertEquals(LocalDate.now().plusDays(42).toString(), deal.path("expected_close_date").asText());
		assertTrue(deal.path(FIELD_KEY).asText().endsWith("#companies/12f/users"));
	}

	@Test
	public void createDealFromMapReturnsIdsAndRefusesADuplicate() throws Exception {
		Map<String, Object> signup = Map.of("id", "7", "name", "Ek AB", "invoice-phone", "1", "invoice-email", "a@ek.se", "invoice-contact", "Ek");
		Map<String, Object> result = pipedrive.createDeal(signup);
		assertEquals(true, result.get("success"));
		assertTrue(stub.records.get("organizations").containsKey(result.get("organizationId")));
		assertTrue(stub.records.get("persons").containsKey(result.get("personId")));
		assertTrue(stub.records.get("deals").containsKey(result.get("dealId")));
		// Repeating the same signup must throw, and the count staying 3 shows nothing more was
		// stored.
		assertThrows(DuplicateOrganizationDetected.class, () -> pipedrive.createDeal(signup));
		assertEquals(3, storedCount());
	}

	@Test
	public void createDealThatFailsLeavesNothingStored() {
		// A name of only €€ is expected to fail the organization and an empty contact the person;
		// the count staying 0 after each shows nothing from the failed signup remains.
		assertThrows(OrganizationFailedException.class, () -> pipedrive.createDeal(signup("€€", "Ek")));
		assertEquals(0, storedCount());
		assertThrows(PersonFailedException.class, () -> pipedrive.createDeal(signup("Ek AB", "")));
		assertEquals(0, storedCount());
	}

	@Test
	public void updateDealChangesPersonAndDeal() throws Exception {
		JsonNode created = objMapper.readTree(pipedrive.createDeal(signup("Ek AB", "Ek")));
		// A successful update answers with the text {}.
		assertEquals("{}", pipedrive.updateDeal(update(created.get("personId").asText(), created.get("dealId").asText())));
		ObjectNode person = stored("persons", created.get("personId"));
		assertEquals("Ake Ny", person.path("name").asText());
		assertEquals("åke@ny.se", person.path("email").asText());
		assertEquals("070-1", person.path("phone").asText());
		assertEquals("Ny AB deal", stored("deals", created.get("dealId")).path("title").asText());
	}

	@Test
	public void updateDealOfAnUnknownDealKeepsThePersonUpdate() throws Exception {
		JsonNode created = objMapper.readTree(pipedrive.createDeal(signup("Ek AB", "Ek")));
		// Deal id 99 is not held, so the deal change is refused, yet the person change made with
		// it is expected to remain.
		assertThrows(DealFailedException.class, () -> pipedrive.updateDeal(update(created.get("personId").asText(), "99")));
		assertEquals("Ake Ny", stored("persons", created.get("personId")).path("name").asText());
		assertEquals("Ek AB deal", stored("deals", created.get("dealId")).path("title").asText());
	}

	@Test
	public void deletesRemoveEachRecordOnce() throws Exception {
		JsonNode created = objMapper.readTree(pipedrive.createDeal(signup("Ek AB", "Ek")));
		String dealId = created.get("dealId").asText();
		String personId = created.get("personId").asText();
		String orgId = created.get("organizationId").asText();
		assertTrue(pipedrive.deleteADeal(dealId).path("success").asBoolean());
		assertTrue(pipedrive.deleteAPerson(personId).path("success").asBoolean());
		assertTrue(pipedrive.deleteAnOrganization(orgId).path("success").asBoolean());
		assertEquals(0, storedCount());
		// Deleting again must report success false, since the stub answers 400 for an id it no
		// longer holds.
		assertFalse(pipedrive.deleteADeal(dealId).path("success").asBoolean());
		assertFalse(pipedrive.deleteAPerson(personId).path("success").asBoolean());
		assertFalse(pipedrive.deleteAnOrganization(orgId).path("success").asBoolean());
	}

	@Test
	public void keysMustBeFortyLowercaseHexCharacters() {
		assertThrows(InvalidKey.class, () -> new Pipedrive(API_KEY.toUpperCase(), FIELD_KEY));
		assertThrows(InvalidKey.class, () -> new Pipedrive(API_KEY, FIELD_KEY.substring(1)));
	}
}
