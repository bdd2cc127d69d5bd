/*
 * Supplies HttpClient's NTLM scheme with message generation from jcifs. Each call to create gives
 * an authentication exchange a new NTLMScheme around an engine that keeps no state between calls.
 * The scheme first asks the engine for a base64 type 1 negotiate message, then passes the server's
 * base64 type 2 challenge together with the credentials to get the type 3 reply.
 */
package crawler.common.sharepoint.util;

import java.io.IOException;

import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.protocol.HttpContext;

/**
 * NTLM for HttpClient 4 through jcifs' NTLMSSP messages.
 */
public class JCIFSNTLMSchemeFactory implements AuthSchemeProvider {

	@Override
	public AuthScheme create(HttpContext context) {
		return new NTLMScheme(new JCIFSEngine());
	}

	private static final class JCIFSEngine implements NTLMEngine {

		private static final int TYPE_1_FLAGS = NtlmFlags.NTLMSSP_NEGOTIATE_56
				| NtlmFlags.NTLMSSP_NEGOTIATE_128 | NtlmFlags.NTLMSSP_NEGOTIATE_NTLM2
				| NtlmFlags.NTLMSSP_NEGOTIATE_ALWAYS_SIGN | NtlmFlags.NTLMSSP_REQUEST_TARGET;

		@Override
		public String generateType1Msg(String domain, String workstation) throws NTLMEngineException {
			Type1Message type1Message = new Type1Message(TYPE_1_FLAGS, domain, workstation);
			return Base64.encode(type1Message.toByteArray());
		}

		@Override
		public String generateType3Msg(String username, String password, String domain,
				String workstation, String challenge) throws NTLMEngineException {
			Type2Message type2Message;
			try {
				type2Message = new Type2Message(Base64.decode(challenge));
			} catch (IOException e) {
				// A challenge that jcifs cannot parse as type 2 becomes NTLMEngineException, the
				// checked type the scheme expects, with the IOException kept as cause.
				throw new NTLMEngineException("Invalid NTLM type 2 message", e);
			}
			int type2Flags = type2Message.getFlags();
			// The type 3 flags are the challenge's flags with the two target-type bits cleared.
			// XOR of the mask with all ones is its complement, the same as ~mask.
			int type3Flags = type2Flags & (0xffffffff ^ (NtlmFlags.NTLMSSP_TARGET_TYPE_DOMAIN
					| NtlmFlags.NTLMSSP_TARGET_TYPE_SERVER));
			Type3Message type3Message = new Type3Message(type2Message, password, domain, username,
					workstation, type3Flags);
			return Base64.encode(type3Message.toByteArray());
		}
	}
}
