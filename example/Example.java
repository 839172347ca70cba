import com.evrinix.Pipedrive;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Creates an organization, a person and a deal from a signup message.
 * Arguments: API key, deal field key, file holding the signup message as JSON. The API address
 * is the system property pipedrive.url.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		Pipedrive pipedrive = new Pipedrive(args[0], args[1]);
		String signup = Files.readString(Path.of(args[2]));
		System.out.println(pipedrive.createDeal(signup));
	}
}
