/*
 * Exposes REST endpoints under /v2/snmp that start SNMP walks, read or write a single OID, and
 * list the OIDs of a data source's points. Walk requests go through doWalk, which builds a
 * SnmpWalkTask (or SnmpMibWalkTask when MIB files are used) and registers it in
 * walkResourceContainer under a generated id. Later status and cancel calls look the task up there
 * by that id. Single-OID get and set open a short-lived snmp4j session per request and check the
 * reply with validatePdu, turning failures into REST exceptions. Endpoints keyed by a data source
 * XID load its settings first, then apply request overrides.
 */
package com.serotonin.m2m2.web.mvc.rest.v2;

import com.tallaren.mango.rest.v2.AbstractMangoRestV2Controller;
import com.tallaren.mango.rest.v2.exception.AbstractRestV2Exception;
import com.tallaren.mango.rest.v2.exception.GenericRestException;
import com.tallaren.mango.rest.v2.exception.ModuleRestV2Exception;
import com.tallaren.mango.rest.v2.exception.NotFoundRestException;
import com.tallaren.mango.rest.v2.util.MangoRestTemporaryResourceContainer;
import com.serotonin.io.StreamUtils;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.DataPointDao;
import com.serotonin.m2m2.db.dao.DataSourceDao;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.module.FileStoreDefinition;
import com.serotonin.m2m2.module.Module;
import com.serotonin.m2m2.module.ModuleRegistry;
import com.serotonin.m2m2.snmp.mib.SnmpMibWalkTask;
import com.serotonin.m2m2.snmp.mib.SnmpWalkTask;
import com.serotonin.m2m2.snmp.rt.SnmpPointLocatorRT;
import com.serotonin.m2m2.snmp.rt.Version;
import com.serotonin.m2m2.snmp.vo.SnmpDataSourceVO;
import com.serotonin.m2m2.snmp.vo.SnmpPointLocatorVO;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.m2m2.vo.permission.Permissions;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * The class-level PreAuthorize guards every endpoint, including the status, cancel and OID-listing
 * methods that carry no annotation of their own; the per-method annotations repeat the same rule.
 */
@Api(value="SNMP Tools", description="Read SNMP data or perform a walk with a MIB file")
@RestController
@RequestMapping("/v2/snmp")
@PreAuthorize("hasDataSourcePermission()")
public class SnmpToolsV2RestController extends AbstractMangoRestV2Controller {

    /**
     * Shared store of running and finished walk tasks: doWalk generates ids with the "SNMP_WALK_"
     * prefix and puts tasks here, and the status and cancel endpoints read them back by id. Each
     * task is also given the container itself.
     */
    private final MangoRestTemporaryResourceContainer<SnmpWalkTask> walkResourceContainer = new MangoRestTemporaryResourceContainer<>("SNMP_WALK_");
    /**
     * Directory where uploaded MIB files are written and which is handed to every SnmpMibWalkTask.
     */
    private final File MIB_DIR;

    /**
     * Resolves the MIB directory once, from the registered module named "snmp". MA_HOME and the
     * module directory path are joined with no separator, so the directory path must supply its
     * own leading one.
     */
    public SnmpToolsV2RestController() {
        Module me = ModuleRegistry.getModule("snmp");
        MIB_DIR = new File(Common.MA_HOME + me.getDirectoryPath() + File.separator + "web" + File.separator + "mibs");
    }

    @PreAuthorize("hasDataSourcePermission()")
    @ApiOperation(value = "SNMP Walk", notes = "")
    @ApiResponses({
        @ApiResponse(code = 401, message = "Unauthorized user access", response = ResponseEntity.class),
        @ApiResponse(code = 500, message = "Error processing request", response = ResponseEntity.class)
    })
    @RequestMapping(method = RequestMethod.POST, value = "/walk")
    public ResponseEntity<SnmpWalkTask> beginSnmpWalk(
            @AuthenticationPrincipal User user,
            @RequestBody SnmpSettings settings,
            UriComponentsBuilder builder) {
        // Walk driven only by the request body; no data source is read and no uploaded MIBs are
        // passed.
        return doWalk(user, settings, builder, null);
    }

    @PreAuthorize("hasDataSourcePermission()")
    @ApiOperation(value = "SNMP Walk", notes = "")
    @ApiResponses({
        @ApiResponse(code = 401, message = "Unauthorized user access", response = ResponseEntity.class),
        @ApiResponse(code = 500, message = "Error processing request", response = ResponseEntity.class)
    })
    @RequestMapping(method = RequestMethod.POST, value = "/walk/{dataSourceXid}")
    public ResponseEntity<SnmpWalkTask> beginSnmpWalk(
            @AuthenticationPrincipal User user,
            @PathVariable String dataSourceXid,
            @RequestBody(required=false) SnmpSettings settings, //Optional settings
            @RequestParam(value="rootOID", required=false) String rootOID,  //Optional OID to override root
            @RequestParam(value="useMibFiles", required=false) Boolean useMibFiles, //Optional setting overrides
            UriComponentsBuilder builder) {
        // A missing XID and an XID of a non-SNMP data source both give 404, and this happens
        // before any permission check.
        DataSourceVO<?> dsvo = DataSourceDao.getInstance().getDataSource(dataSourceXid);
        if((dsvo == null)||(!(dsvo instanceof SnmpDataSourceVO))) {
            throw new NotFoundRestException();
        }else {
            // Per-data-source permission check, on top of the generic permission in the
            // annotation.
            if(!Permissions.hasDataSourcePermission(user, dsvo))
                throw new AccessDeniedException(new TranslatableMessage("snmp.rest.noPermissionsToResource").translate(Common.getTranslations()));
            // The body is optional: without one, settings come wholly from the data source; with
            // one, populateFromDataSource fills the supplied object from the data source.
            if(settings == null)
                settings = new SnmpSettings((SnmpDataSourceVO)dsvo);
            else
                settings.populateFromDataSource((SnmpDataSourceVO)dsvo);
            // Query overrides run last, so they win over both body and data source; an empty
            // rootOID is ignored rather than clearing the OID.
            if(rootOID != null && !rootOID.isEmpty())
                settings.setOid(rootOID);
            if(useMibFiles != null)
                settings.setUseMibFiles(useMibFiles);
            return doWalk(user, settings, builder, null);
        }
    }

    @PreAuthorize("hasDataSourcePermission()")
    @ApiOperation(value = "Upload a mib file", notes = "")
    @ApiResponses({
        @ApiResponse(code = 401, message = "Unauthorized user access", response = ResponseEntity.class),
        @ApiResponse(code = 500, message = "Error processing request", response = ResponseEntity.class)
    })
    @RequestMapping(method = RequestMethod.POST, value = "/mib-walk/{dataSourceXid}", consumes = "multipart/form-data")
    public ResponseEntity<SnmpWalkTask> walkWithMibFile(
            @AuthenticationPrincipal User user,
            @PathVariable String dataSourceXid,
            MultipartHttpServletRequest multipartRequest,
            UriComponentsBuilder builder, HttpServletRequest request) {
        // Same lookup and 404 rule as the XID walk endpoint.
        DataSourceVO<?> dsvo = DataSourceDao.getInstance().getDataSource(dataSourceXid);
        if((dsvo == null)||(!(dsvo instanceof SnmpDataSourceVO))) {
            throw new NotFoundRestException();
        }else {
            if(!Permissions.hasDataSourcePermission(user, dsvo))
                throw new AccessDeniedException(new TranslatableMessage("snmp.rest.noPermissionsToResource").translate(Common.getTranslations()));
            //Settings from DS
            SnmpSettings settings = new SnmpSettings((SnmpDataSourceVO)dsvo);
            //Override Root OID
            settings.setOid(multipartRequest.getParameter("rootOID"));
            //Override MIB Files
            settings.setUseMibFiles(true);

            // Uploads are written to MIB_DIR before the walk settings are validated.
            List<File> userMibs = processMibMultipartFiles(multipartRequest);

            return doWalk(user, settings, builder, userMibs);
        }
    }

    @ApiOperation(value = "Get SNMP Walk results")
    @ApiResponses({
        @ApiResponse(code = 401, message = "Unauthorized user access", response = ResponseEntity.class),
        @ApiResponse(code = 404, message = "No resource exists with given id", response = ResponseEntity.class),
        @ApiResponse(code = 500, message = "Error processing request", response = ResponseEntity.class)
    })
    @RequestMapping(method = RequestMethod.GET, value = "/walk-status/{resourceId}")
    public ResponseEntity<SnmpWalkTask> getSnmpWalkStatus(
            @AuthenticationPrincipal User user,
            @PathVariable String resourceId) {

        // An unknown or already removed id gives 404.
        SnmpWalkTask resource = this.walkResourceContainer.get(resourceId);
        if(resource == null) {
            throw new NotFoundRestException();
        }

        // The task carries the user it was created for, and the task decides whether this caller
        // may see it.
        if(!resource.hasPermission(user)) {
            throw new AccessDeniedException(new TranslatableMessage("snmp.rest.noPermissionsToResource").translate(Common.getTranslations()));
        }

        return ResponseEntity.ok(resource);
    }

    @ApiOperation(value = "Cancel SNMP Walk")
    @ApiResponses({
        @ApiResponse(code = 401, message = "Unauthorized user access", response = ResponseEntity.class),
        @ApiResponse(code = 404, message = "No resource exists with given id", response = ResponseEntity.class),
        @ApiResponse(code = 500, message = "Error processing request", response = ResponseEntity.class)
    })
    @RequestMapping(method = RequestMethod.DELETE, value = "/walk-status/{resourceId}")
    public ResponseEntity<Void> cancelSnmpWalk(
            @AuthenticationPrincipal User user,
            @PathVariable String resourceId) {

        SnmpWalkTask resource = this.walkResourceContainer.get(resourceId);
        if(resource == null) {
            throw new NotFoundRestException();
        }

        if(!resource.hasPermission(user)) {
            throw new AccessDeniedException(new TranslatableMessage("snmp.rest.noPermissionsToResource").translate(Common.getTranslations()));
        }

        // Cancellation is only requested; the response is 200 at once and the task stays in the
        // container, so its status can still be read.
        resource.cancel();

        return new ResponseEntity<Void>(HttpStatus.OK);
    }

    @PreAuthorize("hasDataSourcePermission()")
    @ApiOperation(value = "Get single OID")
    @ApiResponses({
        @ApiResponse(code = 401, message = "Unauthorized user access", response = ResponseEntity.class),
        @ApiResponse(code = 500, message = "Error processing request", response = ResponseEntity.class)
    })
    @RequestMapping(method = RequestMethod.POST, value = "/get-oid")
    public ResponseEntity<Object> getOid(
            @AuthenticationPrincipal User user,
            @RequestBody SnmpSettings oidGet) {
        //Returns a double or a string
        return ResponseEntity.ok(oidGetImpl(oidGet));
    }

    @PreAuthorize("hasDataSourcePermission()")
    @ApiOperation(value = "Get single OID with data source settings")
    @ApiResponses({
        @ApiResponse(code = 401, message = "Unauthorized user access", response = ResponseEntity.class),
        @ApiResponse(code = 404, message = "No resource exists with given id", response = ResponseEntity.class),
        @ApiResponse(code = 500, message = "Error processing request", response = ResponseEntity.class)
    })
    @RequestMapping(method = RequestMethod.GET, value = "/get-oid/{dataSourceXid}")
    public ResponseEntity<Object> getOidByDataSource(
            @AuthenticationPrincipal User user,
            @PathVariable String dataSourceXid,
            @RequestParam(value="oid", required=true) String oid) {
        // instanceof is false for null, so a missing XID also ends in 404 here.
        DataSourceVO<?> vo = DataSourceDao.getInstance().getDataSource(dataSourceXid);
        if(!(vo instanceof SnmpDataSourceVO))
            throw new NotFoundRestException();
        SnmpDataSourceVO dsvo = (SnmpDataSourceVO) vo;

        if(!Permissions.hasDataSourcePermission(user, dsvo))
            throw new AccessDeniedException(new TranslatableMessage("snmp.rest.noPermissionsToResource").translate(Common.getTranslations()));

        // Connection settings come from the data source and only the OID is taken from the
        // request.
        SnmpSettings settings = new SnmpSettings(dsvo);
        settings.setOid(oid);

        return ResponseEntity.ok(oidGetImpl(settings));
    }

    @PreAuthorize("hasDataSourcePermission()")
    @ApiOperation(value = "Set single OID using SNMPv1", notes = "")
    @ApiResponses({
        @ApiResponse(code = 401, message = "Unauthorized user access", response = ResponseEntity.class),
        @ApiResponse(code = 500, message = "Error processing request", response = ResponseEntity.class)
    })
    @RequestMapping(method = RequestMethod.POST, value = "/set-oid")
    public ResponseEntity<Void> setOid(
            @AuthenticationPrincipal User user,
            @RequestBody SnmpSetSettings model) {

        // Host, OID, value and connection settings all come from the body; any failure surfaces as
        // an exception from oidSetImpl.
        oidSetImpl(model);
        return new ResponseEntity<Void>(HttpStatus.OK);
    }

    @PreAuthorize("hasDataSourcePermission()")
    @ApiOperation(value = "Get single OID")
    @ApiResponses({
        @ApiResponse(code = 401, message = "Unauthorized user access", response = ResponseEntity.class),
        @ApiResponse(code = 404, message = "No resource exists with given id", response = ResponseEntity.class),
        @ApiResponse(code = 500, message = "Error processing request", response = ResponseEntity.class)
    })
    @RequestMapping(method = RequestMethod.POST, value = "/set-oid/{dataSourceXid}")
    public ResponseEntity<Void> setOidByDataSource(
            @AuthenticationPrincipal User user,
            @PathVariable String dataSourceXid,
            @RequestBody SnmpSetSettings model) {
        // Built up front but returned only if every check and the SET succeed.
        ResponseEntity<Void> result = new ResponseEntity<Void>(HttpStatus.OK);

        DataSourceVO<?> vo = DataSourceDao.getInstance().getDataSource(dataSourceXid);
        if(!(vo instanceof SnmpDataSourceVO))
            throw new NotFoundRestException();
        SnmpDataSourceVO dsvo = (SnmpDataSourceVO) vo;

        if(!Permissions.hasDataSourcePermission(user, dsvo))
            throw new AccessDeniedException(new TranslatableMessage("snmp.rest.noPermissionsToResource").translate(Common.getTranslations()));

        // Fills the request model from the data source before sending.
        SnmpSetSettings.populate(dsvo, model);
        oidSetImpl(model);
        return result;
    }

    @ApiOperation(value = "Gets a list of SNMP oids for a DS and their point XIDs", notes = "")
    @ApiResponses({
        @ApiResponse(code = 401, message = "Unauthorized user access", response = ResponseEntity.class),
        @ApiResponse(code = 404, message = "Not Found", response = ResponseEntity.class),
        @ApiResponse(code = 500, message = "Error processing request", response = ResponseEntity.class)
    })
    @RequestMapping(method = RequestMethod.GET, value = "/{xid}/oids")
    public ResponseEntity<List<SnmpOidMappingModel>> getOidsForDataSource(
            @ApiParam(value = "Existing datasource xid", required = true, allowMultiple = false)
            @PathVariable String xid) {

        DataSourceVO<?> vo = DataSourceDao.getInstance().getDataSource(xid);
        if(!(vo instanceof SnmpDataSourceVO)) {
            throw new NotFoundRestException();
        }
        SnmpDataSourceVO dsVo = (SnmpDataSourceVO) vo;

        // Every point of an SNMP data source is assumed to carry an SnmpPointLocatorVO; another
        // locator type would fail the cast inside the stream.
        List<DataPointVO> result = DataPointDao.getInstance().getDataPoints(dsVo.getId(), null, false);
        List<SnmpOidMappingModel> models = result.stream().map(pt -> {
            SnmpOidMappingModel model = new SnmpOidMappingModel();
            SnmpPointLocatorVO locator = (SnmpPointLocatorVO) pt.getPointLocator();
            model.setOid(locator.getOid());
            model.setPointXid(pt.getXid());
            return model;
        }).collect(Collectors.toList());
        return new ResponseEntity<List<SnmpOidMappingModel>>(models, HttpStatus.OK);
    }

    /**
     * Worker to perform the SNMP walk
     */
    private ResponseEntity<SnmpWalkTask> doWalk(User user, SnmpSettings settings, UriComponentsBuilder builder, List<File> userMibs) {

        try {
            // Validation runs first, so invalid settings fail before an id is spent or a task
            // exists.
            settings.validate();

            // The id is made before the task because the task constructor needs it.
            String resourceId = walkResourceContainer.generateResourceId();
            SnmpWalkTask resource;
            // The MIB branch combines freshly uploaded files with files already held in the MIB
            // file store and named in the settings.
            if(settings.isUseMibFiles()) {
                List<File> allUserMibs = new ArrayList<File>();
                if(userMibs != null)
                    allUserMibs.addAll(userMibs);

                List<String> userMibFilenames = settings.getFilenames();
                if((userMibFilenames != null)&&(!userMibFilenames.isEmpty())) {
                    FileStoreDefinition filestore = ModuleRegistry.getFileStoreDefinition("SNMP_MIB_STORE");
                    // The store root is made absolute and normalized once so each requested file
                    // can be compared against it.
                    Path storeRoot = filestore.getRoot().toPath().toAbsolutePath().normalize();
                    for(String filename : userMibFilenames) {
                        File mibFile = new File(filestore.getRoot(), filename);
                        Path mibPath = mibFile.toPath().toAbsolutePath().normalize();
                        // Each name must resolve strictly inside the store: "a/../b.mib"
                        // normalizes to root/b.mib and is kept, while "../b.mib" lands outside and
                        // "." resolves to the root itself; both of these give 404.
                        if(!mibPath.startsWith(storeRoot) || mibPath.equals(storeRoot))
                            throw new NotFoundRestException();
                        allUserMibs.add(mibFile);
                    }
                }
                // Receives the fixed MIB directory and the combined list of uploaded and stored
                // files.
                resource = new SnmpMibWalkTask(resourceId, user, settings, walkResourceContainer, MIB_DIR, allUserMibs);
            }else
                resource = new SnmpWalkTask(resourceId, user, settings, walkResourceContainer);
            // Registered before execute so the id resolves as soon as the task runs and the
            // Location header is usable.
            walkResourceContainer.put(resourceId, resource);
            resource.execute();

            // Location points at the status endpoint; the 201 body is the task itself.
            URI location = builder.path("/v2/snmp/walk-status/{id}").buildAndExpand(resourceId).toUri();
            HttpHeaders headers = new HttpHeaders();
            headers.setLocation(location);

            return new ResponseEntity<SnmpWalkTask>(resource, headers, HttpStatus.CREATED);
        }catch(IOException e) {
            throw new GenericRestException(HttpStatus.INTERNAL_SERVER_ERROR, e);
        }
    }

    /**
     * Returns a Double when the reply text parses as one, otherwise the text: "42" becomes 42.0,
     * "up" stays a String, and "NaN" or "Infinity" also become Doubles.
     */
    private Object oidGetImpl(SnmpSettings settings) {
        // Get a response.
        Variable variable = oidGetVariable(settings);
        String resp = variable.toString();
        try {
            return Double.valueOf(resp);
        }
        catch (NumberFormatException e) {
            // Treat it as a string.
            return resp;
        }
    }

    private Variable oidGetVariable(SnmpSettings settings) {
        // Validation sits outside the try, so its exceptions are not rewrapped by the catch blocks
        // below.
        settings.validate();
        Snmp snmp = null;
        try {
            Version version = settings.createSnmpVersion();
            // A new UDP transport and session are made for every call and closed in finally.
            snmp = new Snmp(new DefaultUdpTransportMapping());
            // The version object registers whatever it needs on the session before listening
            // starts.
            version.addUser(snmp);
            // listen must come before send, or the session cannot receive the reply.
            snmp.listen();

            // Create a PDU with GET type
            PDU pdu = version.createPDU();
            pdu.setType(PDU.GET);
            pdu.add(new VariableBinding(new OID(settings.getOid())));

            // Synchronous send using the request's host, port, retries and timeout; when no reply
            // arrives in time the response is null, which validatePdu reports as NO_RESPONSE.
            ResponseEvent event = snmp.send(pdu,
                    version.getTarget(settings.getHost(), settings.getPort(),
                            settings.getRetries(), settings.getTimeout()));
            PDU response = event.getResponse();
            validatePdu(response);
            // Only one binding was requested, so the first binding of a validated reply holds the
            // value.
            return response.get(0).getVariable();
        }
        catch (AbstractRestV2Exception e) {
            // REST exceptions from validatePdu are rethrown as they are, so the generic catch
            // below does not hide their error codes.
            throw e;
        }
        catch (MessageException e) {
            // Send failures from snmp4j are reported with the NETWORK_UNREACHABLE code.
            throw new ModuleRestV2Exception(HttpStatus.INTERNAL_SERVER_ERROR, SnmpRestErrorCodes.NETWORK_UNREACHABLE,
                    new TranslatableMessage("common.default", e.getMessage()));
        }
        catch (Exception e) {
            // Any other failure, such as an unparsable OID, becomes a 500 naming the exception
            // class and message.
            throw new GenericRestException(HttpStatus.INTERNAL_SERVER_ERROR, new TranslatableMessage(
                    "event.exception2", e.getClass().getName(), e.getMessage()));
        }
        finally {
            // Close failures are swallowed so they never replace the result or the original
            // exception.
            try {
                if (snmp != null) {
                    snmp.close();
                }
            }
            catch (IOException e) { }
        }
    }

    /**
     * Same session lifecycle and error mapping as oidGetVariable, but it sends a SET and returns
     * nothing.
     */
    private void oidSetImpl(SnmpSetSettings settings) {
        settings.validate();
        Snmp snmp = null;
        try {
            Version version = settings.createSnmpVersion();
            snmp = new Snmp(new DefaultUdpTransportMapping());
            version.addUser(snmp);
            snmp.listen();

            int smiSyntax;
            String mangoSetType = settings.getDataType();
            // With no data type given, a GET is sent first and the SMI syntax of the current value
            // decides how the new value is encoded; this costs an extra round trip and fails if
            // the OID cannot be read.
            if((mangoSetType == null)||(mangoSetType.isEmpty())) {
                // Get the current value to determine its type
                PDU getPdu = version.createPDU();
                getPdu.setType(PDU.GET);
                getPdu.add(new VariableBinding(new OID(settings.getOid())));

                ResponseEvent getEvent = snmp.send(getPdu,
                        version.getTarget(settings.getHost(), settings.getPort(),
                                settings.getRetries(), settings.getTimeout()));
                PDU getResponse = getEvent.getResponse();
                validatePdu(getResponse);
                smiSyntax = getResponse.get(0).getVariable().getSyntax();
            }else {
                // With a data type given, its name is mapped to an SMI syntax and no GET is made.
                smiSyntax = SnmpPointLocatorRT.setTypeToSmiSyntax(mangoSetType);
            }
            // Otherwise, just send the value in and hope the target device understands it.
            Variable variable = SnmpPointLocatorRT.createVariable(smiSyntax, settings.getValue());
            PDU setPdu = version.createPDU();
            setPdu.setType(PDU.SET);
            // The encoded value is bound to the same OID used for the type lookup.
            setPdu.add(new VariableBinding(new OID(settings.getOid()), variable));

            // And send.
            ResponseEvent setEvent = snmp.send(setPdu, version.getTarget(
                    settings.getHost(), settings.getPort(),
                    settings.getRetries(), settings.getTimeout()));
            PDU response = setEvent.getResponse();
            // The SET reply is only checked; success is signalled by returning without an
            // exception.
            validatePdu(response);
        }
        catch (AbstractRestV2Exception e) {
            throw e;
        }
        catch (MessageException e) {
            throw new ModuleRestV2Exception(HttpStatus.INTERNAL_SERVER_ERROR, SnmpRestErrorCodes.NETWORK_UNREACHABLE,
                    new TranslatableMessage("common.default", e.getMessage()));
        }
        catch (Exception e) {
            throw new GenericRestException(HttpStatus.INTERNAL_SERVER_ERROR, new TranslatableMessage(
                    "event.exception2", e.getClass().getName(), e.getMessage()));
        }
        finally {
            try {
                if (snmp != null) {
                    snmp.close();
                }
            }
            catch (IOException e) { }
        }
    }

    /**
     * Checks run in a fixed order: no reply first, then a nonzero error index, then a nonzero
     * error status, so the error status is examined only when the error index is 0.
     */
    private void validatePdu(PDU pdu) {
        if (pdu == null) {
            throw new ModuleRestV2Exception(HttpStatus.INTERNAL_SERVER_ERROR, SnmpRestErrorCodes.NO_RESPONSE,
                    new TranslatableMessage("event.snmp.noResponse"));
        }

        // The exception is thrown inside the try, so only an IndexOutOfBoundsException from
        // pdu.get reaches the catch, for example an error index of 3 in a reply with one binding.
        if (pdu.getErrorIndex() != 0) {
            try {
                // There was an error in the pdu response.
                // An error index of 1 means there was an error in the first OID in the request, array index is 0
                throw new ModuleRestV2Exception(HttpStatus.INTERNAL_SERVER_ERROR, SnmpRestErrorCodes.OID_ERROR,
                        new TranslatableMessage("event.snmp.pduOidError", pdu.get(pdu.getErrorIndex() - 1).getOid(),
                                pdu.getErrorStatusText()));
            }
            catch (IndexOutOfBoundsException e) {
                // Just in case...
                throw new ModuleRestV2Exception(HttpStatus.INTERNAL_SERVER_ERROR, SnmpRestErrorCodes.ARRAY_INDEX_ERROR,
                        new TranslatableMessage("event.snmp.arrayIndexError", pdu.getErrorIndex() - 1));
            }
        }
        // Covers replies that report an error without pointing at a particular binding.
        if (pdu.getErrorStatus() != PDU.noError) {
            // There was an error status
            throw new ModuleRestV2Exception(HttpStatus.INTERNAL_SERVER_ERROR, SnmpRestErrorCodes.PDU_ERROR,
                    new TranslatableMessage("event.snmp.pduErrorStatus", pdu.getErrorStatus(),
                            pdu.getErrorStatusText()));
        }
    }

    /**
     * Writes every uploaded part into MIB_DIR and returns the written files in upload order.
     */
    private List<File> processMibMultipartFiles(MultipartHttpServletRequest multipartRequest) {

        //Process multipart file items
        List<File> userMibs = new ArrayList<File>();
        // Iterates the multipart part names; each part name is used to fetch its file.
        Iterator<String> iter = multipartRequest.getFileNames();
        while(iter.hasNext()) {
            String filename = iter.next();
            MultipartFile file = multipartRequest.getFile(filename);

            //Only the base name is used so the upload stays inside the MIB directory
            File mibFile = new File(MIB_DIR, new File(file.getOriginalFilename()).getName());
            // Opened without append, so a file with the same base name is overwritten; two parts
            // with the same base name leave the last one on disk and the same File listed twice.
            try (FileOutputStream fos = new FileOutputStream(mibFile, false);
                    InputStream in = file.getInputStream()) {
                StreamUtils.transfer(in, fos);
                userMibs.add(mibFile);
            }catch(Exception e) {
                // The first failing part aborts the request with 500; files written before it
                // remain in MIB_DIR.
                throw new GenericRestException(HttpStatus.INTERNAL_SERVER_ERROR, new TranslatableMessage(
                        "event.exception2", e.getClass().getName(), e.getMessage()));
            }
        }
        // An empty list means no file parts were present; doWalk then uses only stored MIB files
        // named in the settings.
        return userMibs;
    }
}
