/*
 * Looks up, compares and removes host-agent managed resources stored in the MEResource table and
 * its linked identifier, component-tag, error-handling and tenant-mapping tables.
 * getManagedResourceID builds a joined query from a device identity and the tenant's configured
 * unique params. checkAndUpdateUniqueParamChange then compares the row found with the incoming
 * identity, edits the stored bean, and regenerates resource JSON through
 * MEHostAgentResourceHandler when identifying values move. checkForManagedResourceInfoInDB and
 * getManagedResourceDetails run similar joins for a caller-given criteria or for a whole tenant.
 * The delete methods pass resource ids straight to MEHostAgentResourceHandler.
 */
package com.calvodex.meagent.deviceregistration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.calvodex.meagent.hostagent.beans.MEDeviceIdentityBean;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.util.MEApplicationUtil;
import com.me.as.framework.server.factory.ASApiFactoryProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class MEHostAgentManagedResourceHandler {

    /**
     * The logger is the only field, so instances carry no per-call state and can be created
     * freely.
     */
    private final Logger logger = MELoggerHandler.getMeHostAgentLogger();

    /**
     * Builds a new handler on each call rather than returning a shared one; this works because the
     * object holds nothing but its logger.
     */
    public static synchronized MEHostAgentManagedResourceHandler getInstance() {
        return new MEHostAgentManagedResourceHandler();
    }

    /**
     * Gets the resource data for the device based on the device identity details.
     * @param meDeviceIdentity Bean object containing the device identity details, primarily used for device registration.
     * @return the DO of the tenant's resource matching the device name, domain name and the unique params configured for the tenant
     */
    public DataObject getManagedResourceID(MEDeviceIdentityBean meDeviceIdentity) {

        // Stays null if the query throws, so callers must handle a null return as well as an empty
        // data object.
        DataObject dataObject = null;
        Persistence persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();

        SelectQuery query = new SelectQueryImpl(Table.getTable("MEResource")); //NO I18N
        // The component-tag and error-handling joins pull tag and error rows into the returned
        // data object; none of the criteria below filter on them.
        Join leftJoin = new Join("MEResource", "MEManagedComponentTag", new String[]{"ME_RESOURCE_ID"}, new String[]{"ME_RESOURCE_ID"}, 1); //NO I18N
        Join errorLeftJoin = new Join("MEManagedComponentTag", "MEErrorHandling", new String[]{"ME_MANAGEDCOMPONENT_TAG_ID"}, new String[]{"ME_MANAGEDCOMPONENT_TAG_ID"}, 1); //NO I18N
        Join primaryIdLeftJoin = new Join("MEResource", "MEResourcePrimaryIdentifier", new String[]{"ME_RESOURCE_ID"}, new String[]{"ME_RESOURCE_ID"}, 1); //NO I18N
        // The computer identifier table reaches MEResource only through the primary identifier
        // row, so both joins are needed for the FULL_NAME and DOMAIN_NAME criteria.
        Join computerIDLeftJoin = new Join("MEResourcePrimaryIdentifier", "MEResourceComputerIdentifier", new String[]{"ME_PRIMARY_ID"}, new String[]{"ME_PRIMARY_ID"}, 1); //NO I18N
        // The tenant mapping join passes a different join-type argument from the other four, and
        // its ME_TENANT_ID column is what restricts results to one tenant.
        Join tenantJoin = new Join("MEResource", "MEResourceToTenantMapping", new String[]{"ME_RESOURCE_ID"}, new String[]{"ME_RESOURCE_ID"}, 2); //NO I18N
        query.addJoin(leftJoin);
        query.addJoin(errorLeftJoin);
        query.addJoin(primaryIdLeftJoin);
        query.addJoin(computerIDLeftJoin);
        query.addJoin(tenantJoin);

        // device identity params used for building the criteria
        String serviceTag = meDeviceIdentity.getService_tag();
        String deviceName = meDeviceIdentity.getDevice_name();
        String domainName = meDeviceIdentity.getDomain_name();
        String deviceUuid = meDeviceIdentity.getDevice_uuid();
        Long tenantID = meDeviceIdentity.getMe_tenant_id();

        Column dnCol = Column.getColumn("MEResourceComputerIdentifier", "FULL_NAME");
        // The device name must match both the computer identifier's FULL_NAME and MEResource.NAME;
        // a row where only one of them matches is not returned.
        Criteria criteria = new Criteria(dnCol, deviceName, QueryConstants.EQUAL, false);

        dnCol = Column.getColumn("MEResourceComputerIdentifier", "DOMAIN_NAME");
        criteria = criteria.and(new Criteria(dnCol, domainName, QueryConstants.EQUAL, false));

        dnCol = Column.getColumn("MEResource", "NAME");
        criteria = criteria.and(new Criteria(dnCol, deviceName, QueryConstants.EQUAL, false));

        dnCol = Column.getColumn("MEResourceToTenantMapping", "ME_TENANT_ID");
        // The tenant criterion differs from the others: it is built without the trailing false
        // argument.
        criteria = criteria.and(new Criteria(dnCol, tenantID, QueryConstants.EQUAL));

        // add service tag and device uuid to the criteria based on the unique params configured for the tenant
        String[] uniqueParams = MEDeviceRegistrationConfiguration.getInstance().getMeHostAgentDeviceConfigurationParam(tenantID);
        // With no configured params, only the name, domain and tenant criteria apply. Unknown
        // entries are ignored. A repeated entry adds the same criterion again, which does not
        // change the result.
        if (uniqueParams != null) {
            // Example: for a configuration of {"service_tag", "device_uuid"}, both SERIAL_NUMBER
            // and DEVICE_UUID must match as well, so a device whose serial changed is no longer
            // found by this query.
            for (String up : uniqueParams) {
                switch (up) {
                    case "device_uuid":
                        dnCol = Column.getColumn("MEResourcePrimaryIdentifier", "DEVICE_UUID");
                        criteria = criteria.and(new Criteria(dnCol, deviceUuid, QueryConstants.EQUAL, false));
                        break;
                    case "service_tag":
                        dnCol = Column.getColumn("MEResourcePrimaryIdentifier", "SERIAL_NUMBER");
                        criteria = criteria.and(new Criteria(dnCol, serviceTag, QueryConstants.EQUAL, false));
                        break;
                    default:
                        break;
                }
            }
        }

        query.setCriteria(criteria);
        // Selecting "*" with no table brings back the columns of every joined table, which the
        // populator later reads from the same data object.
        query.addSelectColumn(new Column(null, "*")); //NO I18N

        try {
            dataObject = persistence.get(query);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occurred while getting Resource key", ex);
        }
        return dataObject;
    }

    /**
     * This method is used to update the change in resource and resource params
     * @param deviceIdentityBean bean with the device identity params
     * @param dataObject the DO in which, the change if found, should be updated
     * @return true if both the service tag and the device uuid differ from the DB values (no update is made then), else false
     */
    public boolean checkAndUpdateUniqueParamChange(MEDeviceIdentityBean deviceIdentityBean, DataObject dataObject) {

        // The populator is chosen by device type and turns the data object into a bean and back
        // again.
        MEResourcePopulator meResourcePopulator = ResourceBuilder.getInstance(deviceIdentityBean.getDeviceType());
        DeviceIdentityBean identityFromDB = meResourcePopulator.getResourceBean(dataObject);
        // The stored name, domain, serial and UUID are captured before any setter runs, because
        // removeResourceJSON below must be given the old values, not the edited ones.
        String resNameInDB = identityFromDB.getName();
        String domainNameInDB = identityFromDB.getComputer_Identifier().getDomain_name();
        String stInDB = identityFromDB.getPrimary_Identifier().getSerial_number();
        String dUUIDInDB = identityFromDB.getPrimary_Identifier().getHardware_uuid();

        String tenantUUID = deviceIdentityBean.getMe_tenant_uuid();
        String nameFromReq = deviceIdentityBean.getDevice_name();
        String dnameFromReq = deviceIdentityBean.getDomain_name();
        String serviceTagFromReq = deviceIdentityBean.getService_tag();
        String uuidFromReq = deviceIdentityBean.getDevice_uuid();
        String meUidFromReq = deviceIdentityBean.getMe_uid();
        Long tenantID = deviceIdentityBean.getMe_tenant_id();

        List<String> uniqParam = null;
        // With no configuration, uniqParam stays null; serial and UUID changes are then still
        // written to the bean but never set resourceChange.
        String[] deviceParamsConfig = MEDeviceRegistrationConfiguration.getInstance().getMeHostAgentDeviceConfigurationParam(tenantID);
        if (deviceParamsConfig != null) {
            uniqParam = Arrays.asList(deviceParamsConfig);
        }
        // The flag is true only when both the serial number and the hardware UUID differ, ignoring
        // case. Example: stored "ABC"/"U1" against request "abc"/"U2" gives false, so the update
        // runs and only the UUID is replaced.
        boolean flag = (!identityFromDB.getPrimary_Identifier().getSerial_number().equalsIgnoreCase(serviceTagFromReq))
                && (!identityFromDB.getPrimary_Identifier().getHardware_uuid().equalsIgnoreCase(uuidFromReq));
        boolean resourceChange = false;
        logger.log(Level.INFO, "Checking if Device identity Parameters needs to be updated");
        // When both identifiers differ, the request is treated as a different device and the
        // stored bean and data object are left untouched.
        if (!flag) {
            // Name and domain changes always set resourceChange, whatever unique params the tenant
            // has configured.
            if (!identityFromDB.getComputer_Identifier().getFull_name().equalsIgnoreCase(nameFromReq)) {
                identityFromDB.setName(nameFromReq);
                identityFromDB.getComputer_Identifier().setFull_name(nameFromReq);
                resourceChange = true;
                logger.log(Level.INFO, "Device name Change - Existing resource name in DB= {0}", new Object[]{nameFromReq});
            }
            if (!identityFromDB.getComputer_Identifier().getDomain_name().equalsIgnoreCase(dnameFromReq)) {
                identityFromDB.getComputer_Identifier().setDomain_name(dnameFromReq);
                resourceChange = true;
                logger.log(Level.INFO, "Domain name change - Existing domain Name in DB= {0}", new Object[]{dnameFromReq});
            }
            // A serial or UUID change only forces JSON regeneration when that param is configured
            // as unique for the tenant, because only then is it part of the identity used in
            // lookups.
            if (!identityFromDB.getPrimary_Identifier().getSerial_number().equalsIgnoreCase(serviceTagFromReq)) {
                identityFromDB.getPrimary_Identifier().setSerial_number(serviceTagFromReq);
                if (uniqParam != null && uniqParam.contains("service_tag")) {
                    resourceChange = true;
                }
                logger.log(Level.INFO, "Service Tag change updated in DB ");
            }
            if (!identityFromDB.getPrimary_Identifier().getHardware_uuid().equalsIgnoreCase(uuidFromReq)) {
                identityFromDB.getPrimary_Identifier().setHardware_uuid(uuidFromReq);
                if (uniqParam != null && uniqParam.contains("device_uuid")) {
                    resourceChange = true;
                }
                logger.log(Level.INFO, "Device UUID change updated in DB ");
            }
            // An MEUID change is written to the bean but never triggers JSON regeneration.
            if (!identityFromDB.getMeUUID().equalsIgnoreCase(meUidFromReq)) {
                identityFromDB.setMeUUID(meUidFromReq);
                logger.log(Level.INFO, "MEUID change updated in DB ");
            }
            // Only this local reference is reassigned to the data object the populator returns;
            // the method's own return value is still the flag.
            dataObject = meResourcePopulator.updateResourceParamsToDO(identityFromDB, dataObject);
        }

        // This can only be true when the flag was false, since every branch that sets it runs
        // inside the update block.
        if (resourceChange) {
            logger.log(Level.INFO, "Regenerating resourceJSON since there is a change in device unique identity");
            // The old JSON is removed under the stored identity captured earlier, and new JSON is
            // generated from the request's values together with the stored resource UUID.
            MEHostAgentResourceHandler.getInstance().removeResourceJSON(resNameInDB, domainNameInDB, stInDB, dUUIDInDB, tenantUUID);
            MEHostAgentResourceHandler.getInstance().generateResourceJSON(nameFromReq, dnameFromReq, serviceTagFromReq, uuidFromReq, tenantUUID, tenantID, identityFromDB.getMeResourceUUID(), false);
        }
        return flag;
    }

    /**
     * Unlike getManagedResourceID, this query has no tenant join, so any tenant restriction must
     * come from the caller's criteria; a null criteria leaves the query unfiltered.
     */
    public DataObject checkForManagedResourceInfoInDB(Criteria criteria) throws Exception {
        DataObject dataObject = null;
        logger.log(Level.FINE, "Inside checkForSoMComputerInfoInDB Method ");
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("MEResource"));
            if (criteria != null) {
                query.setCriteria(criteria);
            }
            // to get all columns from Resource table
            query.addSelectColumn(new Column(null, "*")); //NO I18N
            Join managedComponentLJoin = new Join("MEResource", "MEManagedComponentTag", new String[]{"ME_RESOURCE_ID"}, new String[]{"ME_RESOURCE_ID"}, 1); //NO I18N
            Join managedComponentErrorLJoin = new Join("MEManagedComponentTag", "MEErrorHandling", new String[]{"ME_MANAGEDCOMPONENT_TAG_ID"}, new String[]{"ME_MANAGEDCOMPONENT_TAG_ID"}, 1); //NO I18N
            Join primaryIdentifierLJoin = new Join("MEResource", "MEResourcePrimaryIdentifier", new String[]{"ME_RESOURCE_ID"}, new String[]{"ME_RESOURCE_ID"}, 1); //NO I18N
            Join computerIdentifierLJoin = new Join("MEResourcePrimaryIdentifier", "MEResourceComputerIdentifier", new String[]{"ME_PRIMARY_ID"}, new String[]{"ME_PRIMARY_ID"}, 1); //NO I18N
            query.addJoin(managedComponentLJoin);
            query.addJoin(managedComponentErrorLJoin);
            query.addJoin(primaryIdentifierLJoin);
            query.addJoin(computerIdentifierLJoin);

            dataObject = ASApiFactoryProvider.getPersistenceAPI().getPersistence().get(query);
            // An empty result is turned into null, so callers can test for null alone when no row
            // matches.
            if (dataObject.isEmpty()) {
                logger.log(Level.INFO, "The required criteria data is not available in DB for MEResource joined with MEManagedHostAgent criteria ");
                dataObject = null;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while retrieving the computer info from DB ", ex);
            // Failures are logged and rethrown wrapped, unlike the other lookups here, which log
            // and return a default value.
            throw new Exception("Error in obtaining row from DB", ex);
        }
        logger.log(Level.FINE, "End Of checkForComputerInfoInDB Method ");
        return dataObject;

    }


    /**
     * Fetches the managed computer details from the tenant
     *
     * @param tenantID for which the managed computers to be fetched
     * @return JSONarray of the corresponding tenants managed computers
     */
    public JSONArray getManagedResourceDetails(Long tenantID) {
        // Starts as an empty array, so a tenant with no resources and a failed query both return
        // an empty array rather than null.
        JSONArray managedComputers = new JSONArray();
        DataObject dataObject = null;
        try {
            //select MEResource.*, MEManagedComponentTag.* from MEResource
            // left join MEResourceToTenantMapping on MEResource.ME_RESOURCE_ID=MEResourceToTenantMapping.ME_RESOURCE_ID
            // where MEResourceToTenantMapping.ME_TENANT_ID = <tenantID>;
            SelectQuery query = new SelectQueryImpl(Table.getTable("MEResource"));
            query.addSelectColumn(new Column(null, "*"));

            Join tenantMappingLeftJoin = new Join("MEResource", "MEResourceToTenantMapping", new String[]{"ME_RESOURCE_ID"}, new String[]{"ME_RESOURCE_ID"}, 1);
            query.addJoin(tenantMappingLeftJoin);
            // Rows left without a mapping carry a null tenant id, so the equality criterion drops
            // them and only that tenant's resources remain.
            Criteria tenantCriteria = new Criteria(Column.getColumn("MEResourceToTenantMapping", "ME_TENANT_ID"), tenantID, QueryConstants.EQUAL);
            query.setCriteria(tenantCriteria);
            
            Join leftJoin = new Join("MEResource", "MEManagedComponentTag", new String[]{"ME_RESOURCE_ID"}, new String[]{"ME_RESOURCE_ID"}, 1);
            query.addJoin(leftJoin);
            dataObject = ASApiFactoryProvider.getPersistenceAPI().getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                // The conversion is given the component tag table name along with the data object;
                // the empty check means it only runs when rows exist.
                managedComputers = MEApplicationUtil.getInstance().convertDOtoJSONArray(dataObject, "MEManagedComponentTag");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occurred while retrieving the computer info from DB ", ex);
        }
        logger.log(Level.FINE, "End Of checkForComputerInfoInDB Method ");
        return managedComputers;
    }

    /**
     * Wraps the single id in a one-element list so that both overloads share the same delete path.
     */
    public boolean deleteManagedResource(Long resourceId) {
        List<Long> list = new ArrayList<>();
        list.add(resourceId);
        return deleteManagedResource(list);
    }

    public boolean deleteManagedResource(List<Long> resourceId) {
        // The result is whatever deleteManagedHostAgent reports; this method adds no checks of its
        // own.
        return  MEHostAgentResourceHandler.getInstance().deleteManagedHostAgent(resourceId);

    }

}
