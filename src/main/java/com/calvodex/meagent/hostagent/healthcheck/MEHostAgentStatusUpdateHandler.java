/*
 * Records what a host agent reports about a managed computer: its install status, identity
 * changes, imaged-machine hardware details and last contact time. updateHostAgentStatus first
 * resolves the request to an MEResource data object, by resource UUID, by device identifiers, or
 * by creating a new resource. It then passes that object to updateManagedComputerAgentStatus,
 * which fills this agent's MEManagedComponentTag row through constructManagedHostAgentRow and
 * persists it. updateHostAgentDeviceIdentityChangeStatus finds the resource by its old identity,
 * renames changed identifiers or hands the request to updateHostAgentStatus, then writes status
 * the same way. The only state shared between instances is the static lock around the final
 * component-tag write.
 */
package com.calvodex.meagent.hostagent.healthcheck;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.meagent.deviceregistration.DeviceIdentityBean;
import com.calvodex.meagent.deviceregistration.DeviceIdentityConstants;
import com.calvodex.meagent.deviceregistration.MEHostAgentManagedResourceHandler;
import com.calvodex.meagent.deviceregistration.MEHostAgentResourceHandler;
import com.calvodex.meagent.deviceregistration.MEResourceHandler;
import com.calvodex.meagent.deviceregistration.ResourceDataPopulator;
import com.calvodex.meagent.hostagent.beans.MEDeviceIdentityBean;
import com.calvodex.meagent.hostagent.provision.MEHostAgentMetadataProvider;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.me.as.framework.server.agent.contact.ASAgentLastContactUtil;
import com.me.as.framework.server.factory.ASApiFactoryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MEHostAgentStatusUpdateHandler {
    
    // Logger variables 
    Logger hostAgentActivityLogger = MELoggerHandler.getMeHostAgentActivityLogger();
    private final Logger logger    = MELoggerHandler.getMeHostAgentLogger();
    
    /**
     * Monitor shared by every instance, since getInstance builds a fresh object per call. It lets
     * the persistence update of component-tag data run one thread at a time within this JVM, while
     * the lookups and row building before it run without the lock.
     */
    private static final Integer MANAGED_COMPUTER_TABLE_LOCK    = new Integer(1);

    /**
     * Method to get class instance
     * @return : instance MEHostAgentStatusUpdateHandler class
     */
    public static MEHostAgentStatusUpdateHandler getInstance(){
        // No single instance is kept. Each call returns a new handler and fetches the loggers
        // again, so the static lock is the only thing instances have in common.
        return new MEHostAgentStatusUpdateHandler();
    }
    
    /**
     * Main method to update Host Agent Status update details
     * @param meHostAgentRequest : ME Host Agent status update parsed object
     * @throws java.lang.Exception : Exception thrown
     */
    public void updateHostAgentStatus(MEHostAgentStatusPayloadParser meHostAgentRequest) throws Exception{
        logger.log(Level.INFO, "----------------------------------- START OF HOST AGENT STATUS UPDATE --------------------------------------------");
        try{
            
            // The resource UUID sent in the request may be null or unknown, so it is only a first
            // guess. Below it is replaced by the key actually found or created, and that key is
            // written back into the request before status is stored.
            String resourceKey              = meHostAgentRequest.me_resource_id; 
            String computerName             = meHostAgentRequest.deviceIdentity.getDevice_name();
            String netbiosName              = meHostAgentRequest.deviceIdentity.getDomain_name();
            String uuid                     = meHostAgentRequest.deviceIdentity.getDevice_uuid();
            String serviceTag               = meHostAgentRequest.deviceIdentity.getService_tag();
            String meTenantUUID             = meHostAgentRequest.deviceIdentity.getMe_tenant_uuid();
            Long metenantID                 = meHostAgentRequest.deviceIdentity.getMe_tenant_id();
            String meUid                    = meHostAgentRequest.deviceIdentity.getMe_uid();
            String policyType               = meHostAgentRequest.hostAgentStatusDetails.getPolicy_type();
            int status                      = meHostAgentRequest.hostAgentStatusDetails.getHost_agent_status();
            Long lastContactTime            = meHostAgentRequest.hostAgentStatusDetails.getHost_agent_time();
            DataObject dataObject = null;
            // The identity object passed later to checkAndUpdateUniqueParamChange therefore
            // carries the computer type, the same type set on the bean below.
            meHostAgentRequest.deviceIdentity.setDeviceType(DeviceIdentityConstants.COMPUTER);
            
            // This bean holds the identifiers used both to match an existing resource by device
            // identity and to create a new resource when none matches. Serial number and hardware
            // UUID form its primary identifier.
            DeviceIdentityBean deviceIdentityBean = new DeviceIdentityBean();
            deviceIdentityBean.setName(computerName);
            deviceIdentityBean.setMeUUID(meUid);
            deviceIdentityBean.setMeTenantUUID(meTenantUUID);
            deviceIdentityBean.setMeTenantID(metenantID);
            deviceIdentityBean.setMeResourceUUID(resourceKey);
            deviceIdentityBean.setType(DeviceIdentityConstants.COMPUTER);
            deviceIdentityBean.getPrimary_Identifier().setSerial_number(serviceTag);
            deviceIdentityBean.getPrimary_Identifier().setHardware_uuid(uuid);
            // Full name and domain are filled only when a domain is reported. The check below
            // returns before the bean is used whenever the domain is null, so every bean that
            // reaches a lookup has them set.
            if(netbiosName != null){
                deviceIdentityBean.getComputer_Identifier().setFull_name(computerName);
                deviceIdentityBean.getComputer_Identifier().setDomain_name(netbiosName);
            }
            logger.log(Level.INFO,"ACTION: "+policyType+" RESOURCE ID: "+resourceKey+" STATUS CODE: "+status);
            logger.log(Level.INFO,"Device name: {0} Domain name: {1} Service Tag: {2} Device UUID: {3} MEUID: {4} Tenant ID: {5}", new String[]{computerName, netbiosName, serviceTag, uuid, meUid, String.valueOf(meTenantUUID)});
                        
            
            // "--" is treated like a missing value. Example: device name "PC1" with domain "--"
            // returns here with no database change and no exception, and so does a null tenant
            // UUID. The numeric tenant id is not checked in this method.
            if((computerName == null || (computerName.equalsIgnoreCase("--")) 
                    ||(netbiosName == null) || netbiosName.equalsIgnoreCase("--")  
                    ||meTenantUUID == null)){
                    logger.log(Level.INFO,"Unable to process data due to missing parameters"+resourceKey);
                    return;
            }
            
            // Resolution order is the stored resource UUID, then the device identifiers, then
            // creation of a new resource. Each path leaves dataObject holding the MEResource data
            // that status is written against.
            if(resourceKey != null) {
                dataObject = MEHostAgentManagedResourceHandler.getInstance().checkForManagedResourceInfoInDB(new Criteria(Column.getColumn("MEResource", "ME_RESOURCE_UUID"), resourceKey, QueryConstants.EQUAL));
                logger.log(Level.INFO, "Resource Key available in DB: {0}", Boolean.valueOf(dataObject != null));
                // A null or empty result means the UUID from the request matched nothing. The
                // device is then looked up by its identifiers and, when that also finds nothing,
                // registered as new.
                if (dataObject == null || dataObject.isEmpty()) {
                    resourceKey = MEResourceHandler.getInstance().getResourceIDFromDeviceIdentifier(deviceIdentityBean);
                    if(resourceKey!=null) {
                        dataObject = MEHostAgentManagedResourceHandler.getInstance().checkForManagedResourceInfoInDB(new Criteria(Column.getColumn("MEResource", "ME_RESOURCE_UUID"), resourceKey, QueryConstants.EQUAL));
                    }
                    else{
                        // The new-resource steps, repeated in three branches, are: build the
                        // primary and computer identifier rows, persist them in one update, read
                        // the generated ME_RESOURCE_UUID from the returned object, then publish
                        // the resource JSON for that key. The returned object becomes dataObject,
                        // so status is written against the freshly created rows.
                        dataObject = ResourceDataPopulator.getInstance().addToPrimaryTables(deviceIdentityBean);
                        dataObject = ResourceDataPopulator.getInstance().addComputerIdentifierToDB(dataObject, deviceIdentityBean);
                        dataObject = ASApiFactoryProvider.getPersistenceAPI().getPersistence().update(dataObject);
                        resourceKey = (String) dataObject.getRow("MEResource").get("ME_RESOURCE_UUID");
                        MEHostAgentResourceHandler.getInstance().generateResourceJSON(computerName, netbiosName, serviceTag, uuid, meTenantUUID, metenantID, resourceKey, false);
                        logger.log(Level.INFO,"Resource ID in request does not match in DB. Resource ID got after adding : "+resourceKey);
                        hostAgentActivityLogger.log(Level.INFO,"Resource added to MEResource table for resource key during Status Update: "+policyType);
                    }
                } else {
                    // The found resource is compared with the reported identity. A true result is
                    // treated as an imaged copy of the machine and gets a separate new resource.
                    // On false, the found data object is used as it is.
                    boolean isNewComputer = MEHostAgentManagedResourceHandler.getInstance().checkAndUpdateUniqueParamChange(meHostAgentRequest.deviceIdentity, dataObject);
                    if (isNewComputer) {
                        logger.log(Level.INFO, "IMAGED MACHINE IDENTIFIED! Adding new entry in MERESOURCE table");
                        dataObject = ResourceDataPopulator.getInstance().addToPrimaryTables(deviceIdentityBean);
                        dataObject = ResourceDataPopulator.getInstance().addComputerIdentifierToDB(dataObject, deviceIdentityBean);
                        dataObject = ASApiFactoryProvider.getPersistenceAPI().getPersistence().update(dataObject);
                        resourceKey = (String) dataObject.getRow("MEResource").get("ME_RESOURCE_UUID");
                        logger.log(Level.INFO, "data after adding the Resource Row : {0} {1} {2}", new String[]{computerName, netbiosName, String.valueOf(meTenantUUID)});
                        MEHostAgentResourceHandler.getInstance().generateResourceJSON(computerName, netbiosName, serviceTag, uuid, meTenantUUID, metenantID, resourceKey, false);
                        logger.log(Level.INFO, "resourceKey got after adding : " + resourceKey);
                        hostAgentActivityLogger.log(Level.INFO, "Resource added to MEResource table for resource key during Status Update: " + resourceKey);
                    }
                }
            } else {
                // With no UUID in the request, the device identifiers alone decide between an
                // existing resource and a new one.
                resourceKey = MEResourceHandler.getInstance().getResourceIDFromDeviceIdentifier(deviceIdentityBean);
                if(resourceKey!=null) {
                    dataObject = MEHostAgentManagedResourceHandler.getInstance().checkForManagedResourceInfoInDB(new Criteria(Column.getColumn("MEResource", "ME_RESOURCE_UUID"), resourceKey, QueryConstants.EQUAL));
                }
                else{
                    dataObject = ResourceDataPopulator.getInstance().addToPrimaryTables(deviceIdentityBean);
                    dataObject = ResourceDataPopulator.getInstance().addComputerIdentifierToDB(dataObject, deviceIdentityBean);
                    dataObject = ASApiFactoryProvider.getPersistenceAPI().getPersistence().update(dataObject);
                    resourceKey = (String) dataObject.getRow("MEResource").get("ME_RESOURCE_UUID");
                    MEHostAgentResourceHandler.getInstance().generateResourceJSON(computerName, netbiosName, serviceTag, uuid, meTenantUUID, metenantID, resourceKey, false);
                    logger.log(Level.INFO,"Resource ID in request is NULL. Resource ID got after adding : "+resourceKey);
                    hostAgentActivityLogger.log(Level.INFO,"Resource added to MEResource table for resource key during Status Update: "+policyType);
                }
            }
                
                
                // dataObject is null here only when a lookup returned null. Nothing is then
                // written, and the exit is only logged.
                if(dataObject != null){
                    // Writing the key back means the request carries the resource actually used
                    // rather than the key that was sent.
                    meHostAgentRequest.me_resource_id = resourceKey;
                    // Uninstall and uninstall-failure reports are stored only for a resource whose
                    // data already includes component-tag rows, while every other status is stored
                    // regardless. Example: an uninstall report for a resource just created by the
                    // branches above has no MEManagedComponentTag table in its data object, so it
                    // goes to the ignore branch.
                    if (dataObject.containsTable("MEManagedComponentTag") || (status != MEHostAgentStatusConstants.HOST_AGENT_UNINSTALLED && status != MEHostAgentStatusConstants.HOST_AGENT_UNINSTALLATION_FAILURE)) {
                        DataObject res = updateManagedComputerAgentStatus(meHostAgentRequest, dataObject);
                        // Last contact is recorded only when the report carries a time. The
                        // resource's numeric serial number is looked up from its UUID because the
                        // contact row is keyed by that number.
                        if (resourceKey != null && lastContactTime != null) {
                            Long resourceId = ResourceDataPopulator.getResourceSno(resourceKey);
                            updateHostAgentLastContact(meHostAgentRequest.hostAgentStatusDetails.getPolicy_type(), meHostAgentRequest.hostAgentStatusDetails.getHost_agent_time(), resourceId);
                        }
                        // updateManagedComputerAgentStatus returns the persisted object, and
                        // success is logged only when that object is non-null and has rows.
                        if (res != null && !res.isEmpty()) {
                            hostAgentActivityLogger.log(Level.INFO, "" + policyType + " status update: Host Agent status update executed successfully for " + resourceKey);
                            logger.log(Level.INFO, "Added/updated the MEManagedHostAgent Row with resourceKey :" + resourceKey);
                        }
                    } else {
                        hostAgentActivityLogger.log(Level.INFO, policyType + " status update: Host Agent status update ignored since the device was never managed: " + resourceKey);
                        logger.log(Level.INFO, "Ignored UNINSTALL status update since the device was not managed. Resource ID: ", resourceKey);
                    }
                }
                else{
                    hostAgentActivityLogger.log(Level.INFO, ""+policyType+" status update: Resource Key and Device Identity not available in DB. EXITING STATUS UPDATE PROCESS " + meHostAgentRequest.me_resource_id);
                    logger.log(Level.INFO, "Status update not added to the MEManagedHostAgent Row with resourceKey :"+meHostAgentRequest.me_resource_id);
                }
                logger.log(Level.INFO, "----------------------------------- END OF HOST AGENT STATUS UPDATE ---------------------------------------------");
        }
        catch(Exception e){
            // A failure from resolution or persistence is logged and rethrown, wrapped with the
            // original as its cause. The early return for missing parameters is not treated as an
            // error.
            logger.log(Level.WARNING,"Caught Exception while updating ME Agent status update details in DB for resourceId: ",e);
            throw new Exception(e);
        }
    }
    
    /**
     * Method to update the device identity changes reported by the host agent
     * @param meHostAgentRequest ME Host Agent status update parsed object
     * @throws java.lang.Exception : Exception thrown
     */
    public void updateHostAgentDeviceIdentityChangeStatus(MEHostAgentStatusPayloadParser meHostAgentRequest) throws Exception{
        logger.log(Level.INFO, "----------------------------------- START OF HOST AGENT DEVICE PROPERTIES UPDATE STATUS UPDATE --------------------------------------------");
        try {
            String resourceKey              = meHostAgentRequest.me_resource_id; 
            String computerName             = meHostAgentRequest.deviceIdentity.getDevice_name();
            String netbiosName              = meHostAgentRequest.deviceIdentity.getDomain_name();
            String serviceTag               = meHostAgentRequest.deviceIdentity.getService_tag();
            String deviceUuid               = meHostAgentRequest.deviceIdentity.getDevice_uuid();
            String meTenantUUID             =  meHostAgentRequest.deviceIdentity.getMe_tenant_uuid();
            Long meTenantId                 =  meHostAgentRequest.deviceIdentity.getMe_tenant_id();
            String meUid                    = meHostAgentRequest.deviceIdentity.getMe_uid();
            String policyType               = meHostAgentRequest.hostAgentStatusDetails.getPolicy_type();
            
            // The old values describe the resource as it is currently stored, and the values read
            // above are what it should become.
            String oldDeviceName            = meHostAgentRequest.deviceIdentityChangeBean.getOld_device_name();
            String oldDomainName            = meHostAgentRequest.deviceIdentityChangeBean.getOld_domain_name();
            String oldDeviceUuid            = meHostAgentRequest.deviceIdentityChangeBean.getOld_device_uuid();
            String oldServiceTag            = meHostAgentRequest.deviceIdentityChangeBean.getOld_service_tag();
            String oldMeUid                 = meHostAgentRequest.deviceIdentityChangeBean.getOld_me_uid();
            
            
            logger.log(Level.INFO,"ACTION: "+policyType+" RESOURCE ID: "+resourceKey);
            logger.log(Level.INFO,"Device name: {0} Domain name: {1} Service Tag: {2} Device UUID: {3} MEUID: {4} Tenant ID: {5}", new String[]{computerName, netbiosName, serviceTag, deviceUuid, meUid, String.valueOf(meTenantId)});
            logger.log(Level.INFO,"Old Device name: {0} Old Domain name: {1} Old Service Tag: {2} Old Device UUID: {3} Old MEUID: {4}", new String[]{oldDeviceName, oldDomainName, oldServiceTag, oldDeviceUuid, oldMeUid});
            
            // Each flag starts false and is raised for the names the agent lists in param_change,
            // and the switch ignores any other name. The service tag and UUID flags can also be
            // raised later by comparing with the database.
            boolean nameChanged = false;
            boolean domainChanged = false;
            boolean serviceTagChanged = false;
            boolean uuidChanged = false;
            boolean meUidChanged = false;
            
            for(String identity : meHostAgentRequest.deviceIdentityChangeBean.getParam_change()){
                switch(identity){
                    case "device_name":
                        nameChanged = true;
                        break;
                    case "domain_name":
                        domainChanged = true;
                        break;
                    case "service_tag":
                        serviceTagChanged = true;
                        break;
                    case "device_uuid":
                        uuidChanged = true;
                        break;
                    case "me_uid":
                        meUidChanged = true;
                        break;
                }
            }
            
            DataObject dataObject = null;
            // These are the same "--" and null checks as in the status update, except that the
            // tenant check is on the numeric tenant id rather than the tenant UUID. A request that
            // fails them returns without change.
            if((computerName == null || (computerName.equalsIgnoreCase("--")) 
                    ||(netbiosName == null) || netbiosName.equalsIgnoreCase("--")  
                    ||meTenantId == null)){
                    logger.log(Level.INFO,"Unable to process data due to missing parameters: "+policyType+":: Resource Id "+resourceKey);
                    return;
            }
            
            // The lookup bean combines the old identity with the current tenant id, so the
            // resource is found under the values recorded before the change.
            MEDeviceIdentityBean oldBean = new MEDeviceIdentityBean();
            oldBean.setMe_tenant_id(meTenantId);
            oldBean.setDevice_name(oldDeviceName);
            oldBean.setDomain_name(oldDomainName);
            oldBean.setDevice_uuid(oldDeviceUuid);
            oldBean.setService_tag(oldServiceTag);
            oldBean.setMe_uid(oldMeUid);
            dataObject = MEHostAgentManagedResourceHandler.getInstance().getManagedResourceID(oldBean);
            // When no resource matches the old identity, nothing is renamed and no status is
            // written. The method then returns without logging its end marker.
            if(dataObject != null && !dataObject.isEmpty() && dataObject.containsTable("MEResource")){
                
                Row firstRow = dataObject.getFirstRow("MEResource");
                Row primaryRow = dataObject.getFirstRow("MEResourcePrimaryIdentifier");
                // The stored primary identifier row supplies primaryKey, which the rename helpers
                // use for serial number, UUID, full name and domain. Device NAME and ME_UID are
                // renamed by resourceKey instead.
                resourceKey = (String)firstRow.get("ME_RESOURCE_UUID");
                Long primaryKey = (Long)primaryRow.get("ME_PRIMARY_ID");
                String serviceTagInDB = (String)primaryRow.get("SERIAL_NUMBER");
                String uuidInDB = (String)primaryRow.get("DEVICE_UUID");
                // A mismatch with the database counts as a change even when the agent did not list
                // it, and the comparison ignores case. Example: a stored serial "abc12" and a
                // reported "ABC12" are equal, so the flag keeps whatever param_change said.
                serviceTagChanged = !serviceTag.equalsIgnoreCase(serviceTagInDB) || serviceTagChanged;
                uuidChanged = !deviceUuid.equalsIgnoreCase(uuidInDB) || uuidChanged;
                if(resourceKey != null){
                    // Here the existing resource is not renamed. The whole request goes through
                    // updateHostAgentStatus instead, whose resolution may create a new resource
                    // for this device.
                    if(serviceTagChanged && uuidChanged){
                        // IMAGED MACHINES case where both the uuid and serial number variants are modified
                        logger.log(Level.INFO,"IMAGED MACHINE IDENTIFIED! Adding new entry");
                        updateHostAgentStatus(meHostAgentRequest);
                    }
                    else{
                        // "--" is skipped for serial number, UUID and ME_UID, so a missing value
                        // never overwrites a stored identifier. Name and domain were already
                        // rejected above when they are "--".
                        if(!serviceTag.equalsIgnoreCase("--") && serviceTagChanged){
                            ResourceDataPopulator.renamePrimaryUniqueParam(primaryKey, "SERIAL_NUMBER", serviceTag);
                            logger.log(Level.INFO," ServiceTag param updated");
                        }
                        if(!deviceUuid.equalsIgnoreCase("--") && uuidChanged){
                            ResourceDataPopulator.renamePrimaryUniqueParam(primaryKey, "DEVICE_UUID", deviceUuid);
                            logger.log(Level.INFO," Device UUID param updated");
                        }
                        // The device name is stored in two places, the resource NAME and the
                        // computer FULL_NAME, so both are renamed together.
                        if(nameChanged){
                            ResourceDataPopulator.renameResourceUniqueParam(resourceKey, "NAME", computerName);
                            ResourceDataPopulator.renameComputerUniqueParam(primaryKey,"FULL_NAME", computerName);
                            logger.log(Level.INFO," Device name param updated");
                        }
                        if(domainChanged){
                            ResourceDataPopulator.renameComputerUniqueParam(primaryKey, "DOMAIN_NAME", netbiosName);
                            logger.log(Level.INFO," Domain param updated");
                        }
                        if(!meUid.equalsIgnoreCase("--") && meUidChanged){
                            ResourceDataPopulator.renameResourceUniqueParam(resourceKey, "ME_UID", meUid);
                            logger.log(Level.INFO," MEUID param updated");
                        }
                        hostAgentActivityLogger.log(Level.INFO, ""+policyType+" status update: Host Agent status update executed successfully for " + resourceKey);
                    }
                    // removeResourceJSON takes only the old identity values, so the entry under
                    // those values is removed before one is generated from the new values and the
                    // resolved key. This runs after both the imaged branch and the rename branch.
                    MEHostAgentResourceHandler.getInstance().removeResourceJSON(oldDeviceName, oldDomainName, oldServiceTag, oldDeviceUuid, meTenantUUID);
                    MEHostAgentResourceHandler.getInstance().generateResourceJSON(computerName, netbiosName, serviceTag, deviceUuid, meTenantUUID, meTenantId, resourceKey, false);
                }
                // This also runs when resourceKey is null and after the imaged branch. It writes
                // the component status against the data object found by the old identity.
                updateManagedComputerAgentStatus(meHostAgentRequest, dataObject);
                logger.log(Level.INFO, "----------------------------------- END OF HOST AGENT DEVICE PROPERTIES UPDATE STATUS UPDATE --------------------------------------------");
            }
        } 
        catch (Exception e) {
            // Same wrap-and-rethrow as the status update, with the original exception kept as the
            // cause.
            logger.log(Level.WARNING,"Caught Exception while updating ME Agent device properties change status update details in DB for resourceId: ",e);
            throw new Exception(e);
        }
    }
    
    /**
     * Method to update image machine details to be added into DB
     * @param payload image details payload details parsed object
     */
    public void updateHostAgentImageDetails(MEHostImageStatusPayloadProcessor payload){
        logger.log(Level.INFO, "----------------------------------- START OF HOST AGENT DEVICE PROPERTIES UPDATE IMAGE MACHINE UPDATE --------------------------------------------");
        // The resource UUID from the payload is stored exactly as sent, without checking that an
        // MEResource row exists for it.
        String resourceKey              = payload.me_resource_id; 
        String computerName             = payload.deviceIdentity.getDevice_name();
        String netbiosName              = payload.deviceIdentity.getDomain_name();
        String serviceTag               = payload.deviceIdentity.getService_tag();
        String deviceUuid               = payload.deviceIdentity.getDevice_uuid();
        String meTenantUUID             =  payload.deviceIdentity.getMe_tenant_uuid();
        Long meTenantId                 =  payload.deviceIdentity.getMe_tenant_id();
        String meUid                    = payload.deviceIdentity.getMe_uid();
        logger.log(Level.INFO,"Device name: {0} Domain name: {1} Service Tag: {2} Device UUID: {3} MEUID: {4} Tenant ID: {5}", new String[]{computerName, netbiosName, serviceTag, deviceUuid, meUid, String.valueOf(meTenantUUID)});
        try{
            // Unlike the other entry points, this method logs a failure and does not rethrow it,
            // so callers get no exception when the row cannot be added.
            logger.log(Level.INFO,"Device Identified as Image. Adding machine details to DB..."+payload.deviceIdentity.toString());
            // Each call builds one new MEAgentImagedDetails row and adds it. No existing row is
            // looked up or updated, so every report is a plain insert.
            Row imageDetails = new Row("MEAgentImagedDetails");
            imageDetails.set("ME_RESOURCE_UUID", resourceKey);
            imageDetails.set("DEVICE_NAME", computerName);
            imageDetails.set("DOMAIN_NETBIOS_NAME", netbiosName);
            imageDetails.set("SERVICE_TAG", serviceTag);
            imageDetails.set("DEVICE_UUID",deviceUuid );
            imageDetails.set("ME_UID", meUid);
            imageDetails.set("ME_TENANT_ID",meTenantId);
            imageDetails.set("MOTHER_BOARD_SNO",payload.imageDetailsBean.getMother_board_sno());
            imageDetails.set("HDD_SNO",payload.imageDetailsBean.getHdd_sno());
            imageDetails.set("RAM_SNO",payload.imageDetailsBean.getRam_sno());
            imageDetails.set("KEYBOARD_PNPID", payload.imageDetailsBean.getKeyboard_pnpid());
            imageDetails.set("PROCESSOR_ID", payload.imageDetailsBean.getProcessor_id());
            imageDetails.set("VIDEO_CTRL", payload.imageDetailsBean.getVideo_ctrl());
            imageDetails.set("IS_VIRTUAL", payload.imageDetailsBean.getIs_virtual_machine());
            imageDetails.set("MAC_ADDRESS", payload.imageDetailsBean.getMac_address());
            // The time is stored in whole seconds. A clock of 1,700,000,000,999 ms gives
            // 1,700,000,000 by integer division.
            imageDetails.set("DB_ADDED_TIME", new Long(System.currentTimeMillis()/1000));
            DataObject dataObject =  new WritableDataObject();
            dataObject.addRow(imageDetails);
            ASApiFactoryProvider.getPersistenceAPI().getPersistence().add(dataObject);
            logger.log(Level.INFO, "----------------------------------- END OF HOST AGENT DEVICE PROPERTIES UPDATE IMAGE MACHINE UPDATE --------------------------------------------");
        }
        catch(Exception e){
            logger.log(Level.WARNING,"Caught exception while updating Image machine details", e);
        }
        
    }    
    
    /**
     * Method to update hostagent last contact time 
     * @param contactType   policy type of the contact
     * @param contactTime   last contact time
     * @param resourceSno   resource id
     * @throws Exception if any update error occured
     */
    public void updateHostAgentLastContact(String contactType, Long contactTime, Long resourceSno) throws Exception {
        
        // This is an upsert keyed by ME_RESOURCE_ID. The new values are first applied as an update
        // to the stored contact row. When that update returns an empty object, the row is added
        // instead.
        Row hostContact = new Row("MEHostAgentContact");        
        hostContact.set("ME_RESOURCE_ID", resourceSno);
        hostContact.set("CONTACT_TYPE", contactType);
        hostContact.set("LAST_CONTACT_TIME", contactTime);
        
        Persistence persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
        // This fetches whatever contact row is stored for the resource. The result is the object
        // updated, or added to when nothing was stored.
        DataObject resultDO = persistence.get("MEHostAgentContact", new Criteria( Column.getColumn("MEHostAgentContact", "ME_RESOURCE_ID"), resourceSno, QueryConstants.EQUAL));
        resultDO.updateRow(hostContact);
        DataObject res = persistence.update(resultDO);
        
        // resource does not exist
        if(res.isEmpty()){
            resultDO.addRow(hostContact);
            persistence.add(resultDO);            
        } 
        // After the table write, the framework's agent last-contact record is updated with the
        // same resource, time and contact type. A persistence failure above throws before this
        // call is reached.
        ASAgentLastContactUtil.getInstance().agentLastContactUpdate(resourceSno, contactTime, contactType);
        logger.log(Level.INFO,"updateHostAgentLastContact: Agent Last Contact Time is updated successfully.");
    }
    
    /**
     * Method to insert or update Agent Status update details in MEManagedComponentTag table
     * @param meHostAgentRequest : ME agent status update details parsed object
     * @param resultDO : Data object for add row and update
     * @return : Updated Data object
     */
    private DataObject updateManagedComputerAgentStatus(MEHostAgentStatusPayloadParser meHostAgentRequest, DataObject resultDO)throws Exception{
        try{
            
            // The agent's own time from the report drives the ADDED_TIME and MODIFIED_TIME choices
            // below. The row's final MODIFIED_TIME is still the server clock in seconds.
            Long agentTime = meHostAgentRequest.hostAgentStatusDetails.getHost_agent_time();
            // resultDO must contain an MEResource row, because its numeric ME_RESOURCE_ID links
            // the component-tag row to the resource.
            Long computerResKey = (Long)resultDO.getRow("MEResource").get("ME_RESOURCE_ID");
            // The reported tag name selects the agent's metadata. The first matching metadata row
            // supplies the METADATA_ID that identifies this agent's component row.
            Criteria hostCriteria= new Criteria(Column.getColumn("MeApplicationAgentMetadata", "APPLICATION_TAG_NAME"), meHostAgentRequest.hostAgentStatusDetails.getHost_agent_tag(), QueryConstants.EQUAL);
            DataObject dataObject = MEHostAgentMetadataProvider.getInstance().getMeHostAgent(hostCriteria);
            Row appAgentMetadata  = dataObject.getFirstRow("MeApplicationAgentMetadata");
            Long appMetadataTagID = (Long)appAgentMetadata.get("METADATA_ID");
            // The resource may already have component rows of other agents; only a row for this
            // agent's metadata id is updated, else a new one is added.
            Criteria tagIDCriteria = new Criteria(Column.getColumn("MEManagedComponentTag", "TAG_METADATA_ID"), appMetadataTagID, QueryConstants.EQUAL);
            Row mcRow;
            // New-row branch. constructManagedHostAgentRow first writes the reported status,
            // remarks, version and times, and the checks after it set status and agent time again.
            // Example: INSTALLED at agent time 500 gives STATUS installed and ADDED_TIME 500.
            // MODIFIED_TIME becomes the current server seconds, not the -1 the builder set.
            if(resultDO.getRow("MEManagedComponentTag",tagIDCriteria) == null){
                logger.log(Level.INFO,"Adding a new row in MEManagedHostAgent: "+computerResKey);
                mcRow = new Row("MEManagedComponentTag");
                mcRow.set("ME_RESOURCE_ID",computerResKey);
                mcRow.set("TAG_METADATA_ID", appMetadataTagID);
                mcRow = constructManagedHostAgentRow(mcRow,meHostAgentRequest);
                int installstatus = meHostAgentRequest.hostAgentStatusDetails.getHost_agent_status();
                if(installstatus == MEHostAgentStatusConstants.HOST_AGENT_INSTALLED || installstatus == MEHostAgentStatusConstants.HOST_AGENT_UPGRADED){
                    mcRow.set("ADDED_TIME", agentTime);
                    mcRow.set("STATUS", installstatus);  
                }                
                if(installstatus == MEHostAgentStatusConstants.HOST_AGENT_UPGRADED){                   
                    if(((Integer)mcRow.get("STATUS")).intValue() == MEHostAgentStatusConstants.HOST_AGENT_UNINSTALLED){
                        mcRow.set("STATUS", installstatus);    
                        mcRow.set("ADDED_TIME",agentTime);                        
                    }
                    mcRow.set("MODIFIED_TIME",agentTime); 
                }
                mcRow.set("MODIFIED_TIME",System.currentTimeMillis()/1000);
                resultDO.addRow(mcRow);
            }
            else{ 
                // Only the row for this agent's metadata id is changed here. Rows for other agents
                // on the same resource stay as they were loaded.
                logger.log(Level.INFO,"Updating row in MEManagedHostAgent: "+computerResKey);
                mcRow = resultDO.getRow("MEManagedComponentTag",tagIDCriteria);
                mcRow.set("TAG_METADATA_ID", appMetadataTagID);
                mcRow = constructManagedHostAgentRow(mcRow,meHostAgentRequest);
                mcRow.set("ME_RESOURCE_ID",computerResKey);
                // STATUS was just written by constructManagedHostAgentRow, so installstatus holds
                // the reported status, not the one stored before. A stored ADDED_TIME of -1
                // survives the builder unless the report is an install.
                Integer installstatus = (Integer)mcRow.get("STATUS");
                Long installTime = (Long)mcRow.get("ADDED_TIME");                
                // A missing or -1 ADDED_TIME is replaced by the agent time for install and upgrade
                // reports.
                if(installTime == null || installTime == -1){
                    if(installstatus == MEHostAgentStatusConstants.HOST_AGENT_INSTALLED || installstatus == MEHostAgentStatusConstants.HOST_AGENT_UPGRADED){
                        mcRow.set("ADDED_TIME", agentTime);
                        mcRow.set("STATUS", installstatus);  
                    }
                }                          
                if(installstatus == MEHostAgentStatusConstants.HOST_AGENT_UPGRADED){                   
                    if(((Integer)mcRow.get("STATUS")).intValue() == MEHostAgentStatusConstants.HOST_AGENT_UNINSTALLED){
                        mcRow.set("STATUS", installstatus);    
                        mcRow.set("ADDED_TIME",agentTime);                        
                    }
                    mcRow.set("MODIFIED_TIME",agentTime); 
                }
                
                // An uninstall report moves ADDED_TIME to the agent time, so on an uninstalled row
                // that column holds the time the uninstall was reported.
                if(installstatus == MEHostAgentStatusConstants.HOST_AGENT_UNINSTALLED){
                    mcRow.set("ADDED_TIME",agentTime);
                    mcRow.set("STATUS", installstatus);
                }
                // In both branches, MODIFIED_TIME ends as the server time in seconds, whatever the
                // builder or the upgrade branch set before.
                mcRow.set("MODIFIED_TIME",System.currentTimeMillis()/1000);
                resultDO.updateRow(mcRow);
            }
            
            // Error details are kept only when the report has an error code. They go in one
            // MEErrorHandling row, looked up in resultDO by the component-tag id held in mcRow.
            if(meHostAgentRequest.hostAgentStatusDetails.getError_code() != null){
                Criteria errorCriteria = new Criteria(Column.getColumn("MEErrorHandling","ME_MANAGEDCOMPONENT_TAG_ID"), mcRow.get("ME_MANAGEDCOMPONENT_TAG_ID"), QueryConstants.EQUAL);
                Row errorRow = resultDO.getRow("MEErrorHandling",errorCriteria);
                // A new error row takes the agent time as both its added and modified time. An
                // existing row keeps its added time and only refreshes the code, the message and
                // the modified time.
                if(errorRow == null){
                    errorRow = new Row("MEErrorHandling");
                    errorRow.set("ERROR_CODE",meHostAgentRequest.hostAgentStatusDetails.getError_code());
                    errorRow.set("ERROR_MSG",meHostAgentRequest.hostAgentStatusDetails.getRemarks());
                    errorRow.set("ADDED_TIME",meHostAgentRequest.hostAgentStatusDetails.getHost_agent_time());
                    errorRow.set("MODIFIED_TIME",meHostAgentRequest.hostAgentStatusDetails.getHost_agent_time());
                    errorRow.set("ME_MANAGEDCOMPONENT_TAG_ID",mcRow.get("ME_MANAGEDCOMPONENT_TAG_ID"));
                    resultDO.addRow(errorRow);
                }
                else{
                    errorRow.set("ERROR_CODE",meHostAgentRequest.hostAgentStatusDetails.getError_code());
                    errorRow.set("ERROR_MSG",meHostAgentRequest.hostAgentStatusDetails.getRemarks());
                    errorRow.set("MODIFIED_TIME",meHostAgentRequest.hostAgentStatusDetails.getHost_agent_time());
                    resultDO.updateRow(errorRow);
                }
            }
            
            // Only the write is locked. The stored object returned by update replaces resultDO and
            // is what this method returns.
            synchronized(MANAGED_COMPUTER_TABLE_LOCK){
                resultDO = ASApiFactoryProvider.getPersistenceAPI().getPersistence().update(resultDO);
            }
        }
        catch(Exception ex){
            logger.log(Level.WARNING,"updateManagedComputerAgentStatus: Caught exception while add/update of managed computer details",ex);
            // The failure is wrapped with the original as its cause. Both public callers wrap it
            // once more in their own handlers.
            throw new Exception("Error occurred during add/updating MEManagedHostAgent table",ex);
        }
        return resultDO;
    }
    
    /**
     * Method to construct ManagedHostAgent row object
     * @param mcRow : Row object of managed component id
     * @param meHostAgentRequest : ME Agent status update details parsed object
     * @return : Updated row object of managed component id
     */
    private Row constructManagedHostAgentRow(Row mcRow, MEHostAgentStatusPayloadParser meHostAgentRequest){  
        
        // Sets fields from the report on either a new row or a loaded one. Both callers read
        // STATUS back from the row, so it must be written here.
        Long agentTime = meHostAgentRequest.hostAgentStatusDetails.getHost_agent_time();
        String agentVersion = meHostAgentRequest.hostAgentStatusDetails.getHost_agent_version();
        int installStatus = meHostAgentRequest.hostAgentStatusDetails.getHost_agent_status();
        
        // INSTALLED records the install time, and UNINSTALLED and UPGRADED record a modification
        // time. Any other status sets neither, though the null check at the end may still fill
        // ADDED_TIME.
        switch(installStatus){
            case MEHostAgentStatusConstants.HOST_AGENT_INSTALLED:
                mcRow.set("ADDED_TIME",agentTime);   
                break;    
            case MEHostAgentStatusConstants.HOST_AGENT_UNINSTALLED:
            case MEHostAgentStatusConstants.HOST_AGENT_UPGRADED:
                mcRow.set("MODIFIED_TIME",agentTime);                
        }
        mcRow.set("STATUS", installStatus);
        mcRow.set("REMARKS",meHostAgentRequest.hostAgentStatusDetails.getRemarks());
        
        // An install resets MODIFIED_TIME to -1. updateManagedComputerAgentStatus later replaces
        // it with the server time.
        if(installStatus == MEHostAgentStatusConstants.HOST_AGENT_INSTALLED){
            mcRow.set("MODIFIED_TIME",-1l);
        }
        mcRow.set("VERSION", agentVersion);
        mcRow.set("REMARKS",meHostAgentRequest.hostAgentStatusDetails.getRemarks());
        // ADDED_TIME falls back to the agent time so the column is not left null when the report
        // has a time. Example: an UPGRADED report on a new row gets an ADDED_TIME equal to the
        // MODIFIED_TIME the builder set.
        if(mcRow.get("ADDED_TIME") == null){
            mcRow.set("ADDED_TIME",agentTime);
        }    
        return mcRow;
    }
    
}
