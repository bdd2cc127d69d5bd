/*
 * Builds Box API connections and wraps folder and file lookups around a connection.
 * newApiConnection uses JWT app-user authentication when all four JWT parameters are non-empty,
 * and otherwise OAuth2 with a refresh token. The lookup methods take the connection it returns.
 */
package crawler.common.filesystem.impl;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxDeveloperEditionAPIConnection;
import com.box.sdk.BoxFile;
import com.box.sdk.BoxFolder;
import com.box.sdk.EncryptionAlgorithm;
import com.box.sdk.IAccessTokenCache;
import com.box.sdk.InMemoryLRUAccessTokenCache;
import com.box.sdk.JWTEncryptionPreferences;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facade class for BoxAPIConnection creation
 */
public class BoxFacade {
  private static final Logger LOG = LoggerFactory.getLogger(BoxFacade.class);

  /**
   * Capacity of the access-token LRU cache; each JWT connection gets its own new cache, so entries
   * are not shared across calls.
   */
  private static final int MAX_CACHE_ENTRIES = 120;

  public BoxAPIConnection newApiConnection(String apiKey, String apiSecret, String refreshToken,
    String boxAppUserId, String boxJwtPublicKeyId, String boxJwtPrivateKeyFile,
    String boxJwtPrivateKeyPassword) {
    // StringUtils.isEmpty treats both null and "" as empty, but a whitespace-only value counts as
    // present and selects the JWT path.
    if (StringUtils.isEmpty(boxAppUserId) || StringUtils.isEmpty(boxJwtPublicKeyId)
      || StringUtils.isEmpty(boxJwtPrivateKeyFile) || StringUtils.isEmpty(boxJwtPrivateKeyPassword)) {
      //  theres at least 1 empty jwt parameter - do old-style oauth2
      return new BoxAPIConnection(apiKey, apiSecret, null, refreshToken);
    } else {
      try {
        // The key bytes are decoded with the platform default charset; a missing or unreadable key
        // file raises IOException, which is handled below.
        String privateKey = new String(Files.readAllBytes(Paths.get(boxJwtPrivateKeyFile)));
        JWTEncryptionPreferences encryptionPref = new JWTEncryptionPreferences();
        encryptionPref.setPublicKeyID(boxJwtPublicKeyId);
        encryptionPref.setPrivateKey(privateKey);
        encryptionPref.setPrivateKeyPassword(boxJwtPrivateKeyPassword);
        encryptionPref.setEncryptionAlgorithm(EncryptionAlgorithm.RSA_SHA_256);
    
        IAccessTokenCache accessTokenCache = new InMemoryLRUAccessTokenCache(MAX_CACHE_ENTRIES);

        return BoxDeveloperEditionAPIConnection.getAppUserConnection(boxAppUserId, apiKey, apiSecret,
          encryptionPref, accessTokenCache);
      } catch (IOException ie) {
        LOG.error("Could not do JWT authentication using " + boxAppUserId + ", " + boxJwtPublicKeyId + ", "
          + boxJwtPrivateKeyFile, ie);
        // Because of this fallback, a bad key file path still yields a connection, built from the
        // refresh token instead.
        return new BoxAPIConnection(apiKey, apiSecret, null, refreshToken);
      }
    }
  }

  public BoxFolder getFolderById(BoxAPIConnection apiConnection, String id) {
    return new BoxFolder(apiConnection, id);
  }

  public BoxFile getFileById(BoxAPIConnection apiConnection, String id) {
    return new BoxFile(apiConnection, id);
  }

  public BoxFolder getRootFolder(BoxAPIConnection apiConnection) {
    return BoxFolder.getRootFolder(apiConnection);
  }
}
