/*
 * Loads a lists/clients reply by building a ClientGroup for each of the desktop and mobile
 * objects; each group holds a penetration figure and a list of Client rows filled by the generic
 * pass.
 */
package com.meltetec.api.model.list;

import com.meltetec.api.model.GenericJsonConverter;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The email clients used by a list's members, split into desktop and mobile, as lists/clients
 * returns them.
 */
public class EmailClientList extends GenericJsonConverter {

    public ClientGroup desktop;
    public ClientGroup mobile;

    @Override
    public void loadFromJson(JSONObject json) throws JSONException {
        // No generic pass runs at the top level, so only desktop and mobile are read; either one
        // missing leaves its field null.
        JSONObject desktopJson = json.optJSONObject("desktop");
        if (desktopJson != null) {
            desktop = new ClientGroup();
            desktop.loadFromJson(desktopJson);
        }

        JSONObject mobileJson = json.optJSONObject("mobile");
        if (mobileJson != null) {
            mobile = new ClientGroup();
            mobile.loadFromJson(mobileJson);
        }
    }

    public static class ClientGroup extends GenericJsonConverter {

        public double penetration;
        public List<Client> clients;

        @Override
        public void loadFromJson(JSONObject json) throws JSONException {
            populateObjectFromJson(this, json, true, "clients");

            JSONArray clientsJson = json.optJSONArray("clients");
            if (clientsJson != null) {
                // Client is a static nested class, so extractObjectsFromArray builds each one with
                // its no-argument constructor and then runs loadFromJson on it.
                clients = extractObjectsFromArray(Client.class, clientsJson);
            }
        }
    }

    public static class Client extends GenericJsonConverter {

        public String client;
        public String icon;
        public double percent;
        public int members;
    }
}
