package de.eq3.ccu.groupadministration.http.service;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import de.eq3.lib.groupadministration.GroupAdministrationService;
import de.eq3.lib.groupadministration.IGroup;
import de.eq3.lib.groupadministration.IGroupAdministrationService;
import de.eq3.lib.webui.WebUIListPage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupListPage {

    public String groupList(String bodyParams) {

        Gson gson = new Gson();
        Map<String, Object> parameter = null;
        // if there is no parameter list this is a direct call to the GroupListPage
        if (bodyParams.length() > 0) {
            try {
                // try to convert into json map
                parameter = gson.fromJson(bodyParams, Map.class);
            } catch (JsonSyntaxException e) {
                // not a json map, continue without parameters
            }
        }

        Map<String, Object> prefilledData = new HashMap<String, Object>();

        IGroupAdministrationService groupAdminService = GroupAdministrationService.getInstance();
        if (groupAdminService != null) {
            /**
             * The configured groups
             */
            List<IGroup> groupList = groupAdminService.listGroups();

            /**
             * PARAM Name: devicesToConfigure
             * PARAM Info: Device serial numbers which have to be configured
             */
            // Configure these devices?
            if (parameter != null && parameter.containsKey("devicesToConfigure")) {
                prefilledData.put("devicesToConfigure", parameter.get("devicesToConfigure"));
            }
            // No device
            else {
                prefilledData.put("devicesToConfigure", "[]");
            }

            WebUIListPage webUIListPage = new WebUIListPage("GroupListPage", groupList, "GroupListPage.ftl");

            return webUIListPage.toHTML(prefilledData);
        } else {
            return "";
        }
    }
}
