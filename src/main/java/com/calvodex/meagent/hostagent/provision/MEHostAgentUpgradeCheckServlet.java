/*
 * Answers an agent's upgrade check over GET or POST. It takes the agent's version and tag from the
 * request parameters and reads the stored upgrader version for that tag through
 * MEHostAgentMetadataProvider. It then reports the result in the X-HostAgent-Upgrade-Required
 * response header, "1" for an upgrade and "0" for none.
 */
package com.calvodex.meagent.hostagent.provision;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.service.MEAgentServerConstants;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MEHostAgentUpgradeCheckServlet extends HttpServlet {

    Logger logger = Logger.getLogger("MeHostAgentLogger");


    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // GET requests get exactly the same handling as POST.
        doPost(request,response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {

        logger.log(Level.INFO,"ME HostAgent upgrade check request received");

        String agentVersion = request.getParameter("version");
        String tag = request.getParameter("tag");

        Criteria tagCriteria = new Criteria(Column.getColumn("MeApplicationAgentMetadata", "APPLICATION_TAG_NAME"), tag,QueryConstants.EQUAL);
        Criteria appTypeCriteria = new Criteria(Column.getColumn("MeApplicationAgentVersion", "APPLICATION_TYPE"),MEAgentServerConstants.AGENT_UPGRADER,QueryConstants.EQUAL);
        // Narrows the provider's query to upgrader rows of the metadata whose tag name equals the
        // tag parameter.
        Criteria criteria =appTypeCriteria.and(tagCriteria);
        DataObject meApplicationAgentDo = MEHostAgentMetadataProvider.getInstance().getMeHostAgent(criteria);
        try{
            // Takes the first matching version row. If no row matches the tag, or the provider
            // returned null after a query failure, the NullPointerException is caught below and
            // the caller gets HTTP 500 with no upgrade header.
            Row versionRow= meApplicationAgentDo.getRow("MeApplicationAgentVersion");
            String versionFromDB =(String) versionRow.get("APPLICATION_VERSION");
            // This is a case-insensitive equality test, not an ordering. Any mismatch, including a
            // caller reporting a newer version than the server holds, is answered as upgrade
            // required, as is a missing version.
            if (!versionFromDB.equalsIgnoreCase(agentVersion)) {
                logger.log(Level.INFO, "Upgrade Available: "+agentVersion+"-> "+versionFromDB);
                response.setHeader("X-HostAgent-Upgrade-Required", "1");
            } else {
                logger.log(Level.INFO, "Upgrade not available");
                response.setHeader("X-HostAgent-Upgrade-Required", "0");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in accessing version in MEHostAgentUpgradeCheckServlet request: ", e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
