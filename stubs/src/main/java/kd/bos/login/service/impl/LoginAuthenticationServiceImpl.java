// Stand-in for the platform's login service.
package kd.bos.login.service.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dc.api.model.Account;
import kd.bos.host.Session;

/**
 * Hands out a one-time authorisation code for a user of an account (a random code under "code");
 * each call is printed.
 */
public class LoginAuthenticationServiceImpl {
    public Map<String, Object> generateAuthorizaCode(Object request, Account account, String userId) {
        Map<String, Object> code = new HashMap<>();
        if (account != null && userId != null) {
            code.put("code", UUID.randomUUID().toString().replace("-", ""));
        }
        if (Session.current() != null) {
            Session.current().print("[login] authorisation code for user " + userId + " of account " + account);
        }
        return code;
    }
}
