/*
 * Issues a signed JWT for the user whose profile is held in the HTTP session, and writes a JSON
 * reply carrying the token and a status flag. createToken reads the session profile, decrypts a
 * JSON config file to get the signing key and algorithm name, and passes both to fetchAlgorithm,
 * which turns the name into an HMAC Algorithm. The token is then built from the profile and
 * request values. Failures while reading or signing become a reply with status false; only an
 * error from the event's writer leaves the method as an exception.
 */
package com.bramezo.manager;

import bmbi.util.AbsolutePath;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTCreationException;
import com.cryptomanager.CryptoHandler;
import com.mongodb.BasicDBObject;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.servlet.http.HttpSession;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.json.JSONObject;

public class TokenManager
    extends ServiceManager
{
    private static final String APPTYPE = "InovaareOAuth2";

    public TokenManager()

        throws Exception
    {
    }

    @SuppressWarnings ("rawtypes")
    public static BasicDBObject setSanitizeData = new BasicDBObject(); //Set sanitized DP Values

    DataFormatter formatter = new DataFormatter();

    private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");

    ThreadManager tManager = new ThreadManager();

    @SuppressWarnings ({"unchecked", "null", "unused"})
    public void createToken(ActionEvent event)
        throws IOException
    {
        System.out.println("-----------Inside createToken---------");

        BasicDBObject responseObject = new BasicDBObject();
        String token = null;
        String clientSecret = null;
        String appType = null;
        String algorithmType = null;
        String secretKey = null;
        String orgId = null;
        String grantType = null;
        String redirectedUri = null;
        String stateKey = null;
        String clientId = null;
        String nameid = null;
        String DEBramezoOrgId = null;
        Algorithm algorithm = null;

        try {
            // A missing session or a missing userProfileInfo attribute throws here, lands in the
            // outer catch, and produces status false.
            HttpSession session = event.getSession(false);
            JSONObject userProfile = new JSONObject(session.getAttribute("userProfileInfo").toString());
            String userIdStr = userProfile.getString("idStr");
            String userMailId = userProfile.getString("primaryEmailId");
            String name = userProfile.getString("name");
            orgId = "1";
            // DEBramezoOrgId falls back to "1" when the request has no such parameter, so the
            // claim is never null.
            DEBramezoOrgId = event.getString("DEBramezoOrgId") != null ? event.getString("DEBramezoOrgId") : "1";
            nameid = userIdStr;
            clientSecret = userMailId;

            String FS = File.separator;
            // The decrypted file must be JSON with string fields secretKey and algorithm; a
            // missing key or a non-string value throws, and the reply becomes status false.
            String configFile = CryptoHandler.getDecryptedFileContent(
                AbsolutePath.getInstance().getPath() + FS + "ADMIN" + FS + "admin++" + FS + "definitions" + FS + "jwtTokenProperties" + FS
                    + "jwtconfig.json");
            JSONObject configData = new JSONObject(configFile);

            secretKey = (String) configData.get("secretKey");
            algorithmType = (String) configData.get("algorithm");

            Date issuedAt = new Date();

            algorithm = fetchAlgorithm(algorithmType, secretKey);

            System.out.println("algorithm-------" + algorithm);
            System.out.println("algorithmType-------" + algorithmType);

            try {
                token = JWT.create().withIssuedAt(issuedAt).withClaim("orgId", orgId).withClaim("DEBramezoOrgId", DEBramezoOrgId)
                    .withClaim("nameid", nameid).withClaim("client_secret", clientSecret).sign(algorithm);

                responseObject.put("token", token);
                responseObject.put("status", true);
            }
            catch (JWTCreationException exception) {
                exception.printStackTrace();
                responseObject.put("status", false);
            }

        }
        catch (Exception e) {
            e.printStackTrace();
            responseObject.put("status", false);
        }

        // This write is outside both try blocks, so an IOException from the writer propagates to
        // the caller.
        event.getWriter().print(responseObject.toString());
    }

    /**
     * Maps an algorithm name from config to an HMAC Algorithm keyed with secretkey, for example
     * "HS256" or "HMAC256" both give HMAC256. An unknown name returns null, and a null name makes
     * the switch throw, which is caught, so the result is also null.
     */
    public Algorithm fetchAlgorithm(String algoType, String secretkey)
    {
        Algorithm algorithm = null;
        try {
            switch (algoType) {
                case "HMAC256":
                    algorithm = Algorithm.HMAC256(secretkey);
                    break;

                case "HMAC512":
                    algorithm = Algorithm.HMAC512(secretkey);
                    break;

                case "HMAC384":
                    algorithm = Algorithm.HMAC384(secretkey);
                    break;

                case "HS256":
                    algorithm = Algorithm.HMAC256(secretkey);
                    break;

                default:
                    break;

            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return algorithm;
    }

}
