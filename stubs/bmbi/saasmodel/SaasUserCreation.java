package bmbi.saasmodel;

import com.bramezo.db.MongoDBManager;
import com.bramezo.manager.UserAdministrator;
import com.bramezo.web.utils.ActionEvent;
import com.mongodb.BasicDBObject;

import org.json.JSONObject;

/*
 * Stand-in for the maker's SaaS sign-up (bmbi.saasmodel.SaasUserCreation, outside library, not in
 * this source), a sign-in service that is not rebuilt: it signs the user of the form (email,
 * fullName, password) up through the program's own sign-up (UserAdministrator.signup), so that
 * the sign-in stand-in knows the user. An e-mail already signed up is refused. Answers status
 * "success" or "failure".
 */
public class SaasUserCreation {

	public JSONObject createUserForSaasModel(ActionEvent event, JSONObject user) throws Exception {
		String email = user.getString("email").toLowerCase();
		if (!MongoDBManager.getInstance().findOne(new BasicDBObject("emailId", email), "user_confidential").isEmpty())
			return new JSONObject().put("status", "failure").put("msg", "User already exists: " + email);
		ActionEvent signUp = new ActionEvent();
		signUp.setParameter("full_name", user.getString("fullName"));
		signUp.setParameter("email", email);
		signUp.setParameter("password", user.optString("password"));
		new UserAdministrator().signup(signUp);
		return new JSONObject().put("status", "success");
	}
}
