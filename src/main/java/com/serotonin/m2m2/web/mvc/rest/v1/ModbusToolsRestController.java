/*
 * Serves REST endpoints that let a user with data source permission scan for Modbus nodes, read a
 * point locator, and read or write coils and registers, over either a serial port or IP. Serial
 * read and write handlers borrow a master from ModbusSerialMasterManager and call yieldMaster on
 * its port in a finally block, while IP handlers build a fresh master from the posted
 * configuration. Each handler records status and messages in a RestProcessResult and builds the
 * response from it at the end. Scans are kept as expiring temporary resources; starting one
 * returns a Location header that the GET and PUT scan endpoints use to poll or cancel.
 */
package com.serotonin.m2m2.web.mvc.rest.v1;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.modbus.dwr.ModbusNodeScanListener;
import com.serotonin.m2m2.modbus.dwr.ModbusSerialNodeScanListener;
import com.tallaren.mango.rest.v2.model.ModbusIpReadRequest;
import com.tallaren.mango.rest.v2.model.ModbusIpWriteRequest;
import com.tallaren.mango.rest.v2.model.ModbusReadRequest;
import com.tallaren.mango.rest.v2.model.ModbusReadResponse;
import com.tallaren.mango.rest.v2.model.ModbusSerialReadRequest;
import com.tallaren.mango.rest.v2.model.ModbusSerialWriteRequest;
import com.tallaren.mango.rest.v2.model.ModbusWriteRequest;
import com.serotonin.m2m2.modbus.rt.MangoInputStreamEPollWrapper;
import com.serotonin.m2m2.modbus.rt.ModbusDataSourceRT;
import com.serotonin.m2m2.modbus.rt.ModbusSerialMasterManager;
import com.serotonin.m2m2.modbus.vo.ModbusIpDataSourceVO;
import com.serotonin.m2m2.modbus.vo.ModbusPointLocatorVO;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.permission.Permissions;
import com.serotonin.m2m2.web.mvc.rest.v1.beans.ModbusIpConfigurationBean;
import com.serotonin.m2m2.web.mvc.rest.v1.beans.ModbusIpReadLocatorBean;
import com.serotonin.m2m2.web.mvc.rest.v1.beans.ModbusIpWriteRegistersBean;
import com.serotonin.m2m2.web.mvc.rest.v1.beans.ModbusPointLocatorBean;
import com.serotonin.m2m2.web.mvc.rest.v1.beans.ModbusScanResultModel;
import com.serotonin.m2m2.web.mvc.rest.v1.beans.ModbusSerialConfigurationBean;
import com.serotonin.m2m2.web.mvc.rest.v1.beans.ModbusSerialReadLocatorBean;
import com.serotonin.m2m2.web.mvc.rest.v1.beans.ModbusSerialWriteRegistersBean;
import com.serotonin.m2m2.web.mvc.rest.v1.message.RestProcessResult;
import com.serotonin.m2m2.web.mvc.rest.v1.util.MangoRestTemporaryResourceContainer;
import com.serotonin.modbus4j.ModbusFactory;
import com.serotonin.modbus4j.ModbusMaster;
import com.serotonin.modbus4j.base.ModbusUtils;
import com.serotonin.modbus4j.code.DataType;
import com.serotonin.modbus4j.code.RegisterRange;
import com.serotonin.modbus4j.exception.ErrorResponseException;
import com.serotonin.modbus4j.exception.ModbusIdException;
import com.serotonin.modbus4j.exception.ModbusInitException;
import com.serotonin.modbus4j.exception.ModbusTransportException;
import com.serotonin.modbus4j.ip.IpParameters;
import com.serotonin.modbus4j.locator.BaseLocator;
import com.serotonin.modbus4j.locator.NumericLocator;
import com.serotonin.modbus4j.locator.StringLocator;
import com.serotonin.modbus4j.msg.ModbusRequest;
import com.serotonin.modbus4j.msg.ModbusResponse;
import com.serotonin.modbus4j.msg.ReadResponse;
import com.serotonin.modbus4j.msg.WriteCoilRequest;
import com.serotonin.modbus4j.msg.WriteCoilsRequest;
import com.serotonin.modbus4j.msg.WriteRegisterRequest;
import com.serotonin.modbus4j.msg.WriteRegistersRequest;
import com.serotonin.modbus4j.serial.SerialMaster;
import com.serotonin.modbus4j.sero.io.StreamUtils;
import com.serotonin.provider.InputStreamEPollProvider;
import com.serotonin.provider.Providers;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Inherits checkUser and the stock unauthorized, validation-failed, does-not-exist and
 * internal-error messages from MangoRestController; every endpoint checks data source permission
 * before it reaches any Modbus master.
 */
@Api(value = "Modbus Tools", description = "Read or write Modbus data, or scan for nodes")
@RestController
@RequestMapping("/v1/modbus")
public class ModbusToolsRestController extends MangoRestController {
	private static final Log LOG = LogFactory.getLog(ModbusToolsRestController.class);

	/**
	 * Holds running scans by resource id for the life of this controller, so the two scan-start
	 * endpoints and the GET and PUT scan endpoints all see the same entries; the constructor
	 * creates it with the MODBUS_SCAN_ prefix string.
	 */
	private MangoRestTemporaryResourceContainer<ModbusNodeScanListenerTemporaryResource> scanResourceContainer;
	
	public ModbusToolsRestController() {
		LOG.debug("Creating Modbus Tools Rest Controller");
		this.scanResourceContainer = new MangoRestTemporaryResourceContainer<ModbusNodeScanListenerTemporaryResource>("MODBUS_SCAN_");
	}
	
	/**
	 * Starts a node scan on a serial port. The steps run in order: user and permission check, then
	 * configuration validate(), then acquiring a master for the port; only when all pass is a scan
	 * resource created. The reply carries no body, just a Location header naming the resource. A
	 * ModbusInitException from acquiring the master is reported as 409 Conflict, matching the
	 * documented serial port conflict, and any other exception becomes an internal server error
	 * message. The master is handed to the scan listener, and this method does not call
	 * yieldMaster.
	 */
	@ApiOperation(value = "Modbus Serial Scan", notes = "Uses enabled data source's configuration if exists")
    @ApiResponses(value = { 
    		@ApiResponse(code = 401, message = "Unauthorized user access", response = ResponseEntity.class),
    		@ApiResponse(code = 409, message = "Serial port conflict", response = ResponseEntity.class),
    		@ApiResponse(code = 422, message = "Message is well formed but contains invalid data", response = ResponseEntity.class),
    		@ApiResponse(code = 500, message = "Error processing request", response = ResponseEntity.class)
    })
    @RequestMapping(method = RequestMethod.POST, value = "/serial/scan")
    public ResponseEntity<Void> modbusSerialScan(
    		@RequestBody ModbusSerialConfigurationBean configuration,
            UriComponentsBuilder builder, HttpServletRequest request) {
        RestProcessResult<Void> result = new RestProcessResult<>(HttpStatus.OK);
        try {
            User user = this.checkUser(request, result);
            if(!Permissions.hasDataSourcePermission(user)) {
                result.addRestMessage(getUnauthorizedMessage());
                return result.createResponseEntity();
            }
            
            // validate() answers a boolean here; false stops the request with the generic
            // validation-failed message before a master is requested.
            if(!configuration.validate()) {
                result.addRestMessage((getValidationFailedError()));
                return result.createResponseEntity();
            }

            try {
            	ModbusMaster modbusMaster = ModbusSerialMasterManager.instance.getMaster(configuration, user);
                startScanningGetResource(modbusMaster, builder, result, configuration.getCommPortId());
            } catch(ModbusInitException e) {
                result.addRestMessage(HttpStatus.CONFLICT, new TranslatableMessage("modbus.rest.conflictedMaster", e.getMessage()));
            }

            return result.createResponseEntity();
        }catch(Exception e) {
            result.addRestMessage(getInternalServerErrorMessage(e.getMessage()));
            return result.createResponseEntity();
        }
    }
    
    /**
     * Returns the current state of a scan as a model built from the stored resource at call time,
     * so repeated GETs show progress. An id not found in the container yields the does-not-exist
     * message, documented as 404.
     */
    @ApiOperation(value = "Existing Modbus Scan Status", notes = "Polls temporary resource for scan results.")
    @ApiResponses(value = { 
    		@ApiResponse(code = 401, message = "Unauthorized user access", response = ResponseEntity.class),
    		@ApiResponse(code = 404, message = "No resource exists with given id", response = ResponseEntity.class),
    		@ApiResponse(code = 500, message = "Error processing request", response = ResponseEntity.class)
    })
    @RequestMapping(method = RequestMethod.GET, value = "/scan/{resourceId}")
    public ResponseEntity<ModbusScanResultModel> getDiscoveredNodes(
    		HttpServletRequest request,
    		@ApiParam(value = "Resource id", required = true, allowMultiple = false) 
    		@PathVariable String resourceId) {
        
        RestProcessResult<ModbusScanResultModel> result = new RestProcessResult<>(HttpStatus.OK);
        User user = checkUser(request, result);
        if(Permissions.hasDataSourcePermission(user)) {
            ModbusNodeScanListenerTemporaryResource resource = scanResourceContainer.get(resourceId);
            if(resource != null) {
                return result.createResponseEntity(resource.createModel());
            }else {
                result.addRestMessage(getDoesNotExistMessage());
            }
        }else {
            result.addRestMessage(getUnauthorizedMessage());
        }
        
        return result.createResponseEntity();
    }

    /**
     * Cancels a scan and returns its model, built right after cancelScan() so the reply reflects
     * the state at that moment. Lookup and permission rules are the same as for the GET endpoint.
     */
    @ApiOperation(value = "Cancel Existing Modbus Scan", notes = "")
    @ApiResponses(value = { 
    		@ApiResponse(code = 401, message = "Unauthorized user access", response = ResponseEntity.class),
    		@ApiResponse(code = 404, message = "No resource exists with given id", response = ResponseEntity.class),
    		@ApiResponse(code = 500, message = "Error processing request", response = ResponseEntity.class)
    })
    @RequestMapping(method = RequestMethod.PUT, value = "/scan/{resourceId}")
    public ResponseEntity<ModbusScanResultModel> cancelScan(
    		HttpServletRequest request,
    		@ApiParam(value = "Resource id", required = true, allowMultiple = false) 
    		@PathVariable String resourceId) {
        
        RestProcessResult<ModbusScanResultModel> result = new RestProcessResult<>(HttpStatus.OK);
        User user = checkUser(request, result);
        if(Permissions.hasDataSourcePermission(user)) {
        	ModbusNodeScanListenerTemporaryResource resource = scanResourceContainer.get(resourceId);
            if(resource != null) {
                resource.cancelScan();
                return result.createResponseEntity(resource.createModel());
            }else {
                result.addRestMessage(getDoesNotExistMessage());
            }
        }else {
            result.addRestMessage(getUnauthorizedMessage());
        }
        
        return result.createResponseEntity();
    }
    
    
    /**
     * Reads one point through a full locator (range, offset, data type, bit, register count,
     * charset) and returns the value as a string, scaled for numeric types. It borrows the port's
     * master, delegates to readModbusPointLocator with serial=true so start errors use the serial
     * message key, and then calls yieldMaster on the port unless acquiring the master failed.
     */
    @ApiOperation(value = "Modbus Serial Locator", notes = "Uses enabled data source's configuration if exists")
    @ApiResponses(value = { 
    		@ApiResponse(code = 401, message = "Unauthorized user access", response = ResponseEntity.class),
    		@ApiResponse(code = 422, message = "Message is well formed but contains invalid data", response = ResponseEntity.class),
    		@ApiResponse(code = 500, message = "Error processing request", response = ResponseEntity.class)
    })
    @RequestMapping(method = RequestMethod.POST, value = "/serial/locator")
    public ResponseEntity<String> readModbusSerialLocator(
    		@RequestBody ModbusSerialReadLocatorBean bean,
    		HttpServletRequest request) {

        RestProcessResult<String> result = new RestProcessResult<>(HttpStatus.OK);
        // Set only when a ModbusInitException reaches this method, which happens when getMaster
        // throws, since readModbusPointLocator catches that exception itself. The finally block
        // uses the flag to skip yieldMaster for a master that was never handed out.
        boolean initException = false;
        try {
            User user = checkUser(request, result);
            if((user == null) || !Permissions.hasDataSourcePermission(user)) {
            	result.addRestMessage(getUnauthorizedMessage());
        		return result.createResponseEntity();
            }
            
            // Fills in a default owner name when the request gives none, before getMaster receives
            // the configuration.
            if (StringUtils.isEmpty(bean.getConfiguration().getOwnerName()))
                bean.getConfiguration().setOwnerName("Modbus API Tools");
            
            ModbusMaster modbusMaster = ModbusSerialMasterManager.instance.getMaster(bean.getConfiguration(), user);
            String readResponse = readModbusPointLocator(result, modbusMaster, bean.getLocator(), true);
            
            // A null string means the helper already added an error message to result, so the
            // response is built from those messages at the end.
            if(readResponse != null)
            	return result.createResponseEntity(readResponse);
        	
        } catch(ModbusInitException e) {
        	initException = true;
            result.addRestMessage(getInternalServerErrorMessage(e.getMessage()));
        } catch(Exception e) {
            result.addRestMessage(getInternalServerErrorMessage(e.getMessage()));
        } finally {
        	// Runs on success, on the early returns inside the try and after general exceptions
        	// alike.
        	if(!initException)
        		ModbusSerialMasterManager.instance.yieldMaster(bean.getConfiguration().getCommPortId());
        }

        return result.createResponseEntity();
    }
    
    /**
     * Reads a block of coils or registers from a serial slave and returns one line per address.
     * validate() runs first; a rangeId of -1 after it gives a 422 naming the range as given.
     * Otherwise the method borrows the port's master, reads through readModbusData with
     * serial=true, and yields the master in finally unless getMaster threw ModbusInitException.
     */
    @ApiOperation(value = "Modbus Serial Read", notes = "Uses enabled data source's configuration if exists")
    @ApiResponses(value = { 
    		@ApiResponse(code = 401, message = "Unauthorized user access", response = ResponseEntity.class),
    		@ApiResponse(code = 422, message = "Message is well formed but contains invalid data", response = ResponseEntity.class),
    		@ApiResponse(code = 500, message = "Error processing request", response = ResponseEntity.class)
    })
    @RequestMapping(method = RequestMethod.POST, value = "/serial/read")
    public ResponseEntity<List<String>> readModbusSerialData(
    		@RequestBody ModbusSerialReadRequest bean,
    		HttpServletRequest request) {

        RestProcessResult<List<String>> result = new RestProcessResult<>(HttpStatus.OK);
        boolean initException = false;
        bean.validate();
        if(bean.getRangeId() != -1) {
            try {
                User user = checkUser(request, result);
                if((user == null) || !Permissions.hasDataSourcePermission(user)) {
                	result.addRestMessage(getUnauthorizedMessage());
            		return result.createResponseEntity();
                }
                ModbusMaster modbusMaster = ModbusSerialMasterManager.instance.getMaster(bean.getConfiguration(), user);
                List<String> readResponses = readModbusData(result, modbusMaster, bean.getSlaveId(), bean.getRangeId(), bean.getOffset(), bean.getLength(), true);
                
                if(readResponses != null)
                	return result.createResponseEntity(readResponses);
            	
            } catch(ModbusInitException e) {
            	initException = true;
                result.addRestMessage(getInternalServerErrorMessage(e.getMessage()));
            } catch(Exception e) {
                result.addRestMessage(getInternalServerErrorMessage(e.getMessage()));
            } finally {
            	if(!initException)
            		ModbusSerialMasterManager.instance.yieldMaster(bean.getConfiguration().getCommPortId());
            }
            
        } else {
            
            result.addRestMessage(HttpStatus.UNPROCESSABLE_ENTITY, new TranslatableMessage("modbus.rest.invalidRange", bean.getRange()));
        }

        return result.createResponseEntity();
    }

    /**
     * Takes the same input as the serial read, but the reply is a ModbusReadResponse of raw
     * shorts. Permission, validation and execution are shared with the IP raw read through
     * validateRawModbusRead.
     */
    @ApiOperation("Modbus Serial read raw")
    @ApiResponses(value = { 
    		@ApiResponse(code = 200, message = "Success", response = ResponseEntity.class),
    		@ApiResponse(code = 422, message = "Message is well formed but contains invalid data", response = ResponseEntity.class),
    		@ApiResponse(code = 500, message = "General processing error", response = ResponseEntity.class)
    })
    @RequestMapping(method = RequestMethod.POST, value = "/serial/read-raw")
    public ResponseEntity<ModbusReadResponse> readRawModbusSerialData(
    		@RequestBody ModbusSerialReadRequest readConfig,
    		HttpServletRequest request) {
        
        return validateRawModbusRead(readConfig, request);
    }

    /**
     * Writes comma-separated values to a serial slave. Both the range and the Modbus data type
     * must have resolved to ids other than -1. If either is -1, nothing is sent and a 422 message
     * is added for each bad field, so a request with both wrong gets two messages. On success the
     * reply body is the count returned by writeModbusData.
     */
    @ApiOperation(value = "Modbus Serial Write", notes = "Uses enabled data source's configuration if exists")
    @ApiResponses(value = { 
    		@ApiResponse(code = 401, message = "Unauthorized user access", response = ResponseEntity.class),
    		@ApiResponse(code = 422, message = "Message is well formed but contains invalid data", response = ResponseEntity.class),
    		@ApiResponse(code = 500, message = "Error processing request", response = ResponseEntity.class)
    })
    @RequestMapping(method = RequestMethod.POST, value = "/serial/write")
    public ResponseEntity<Integer> writeModbusSerialData(
    		@RequestBody ModbusSerialWriteRegistersBean bean,
    		HttpServletRequest request) {
        
        RestProcessResult<Integer> result = new RestProcessResult<>(HttpStatus.OK);
        boolean initException = false;
        if(bean.getRangeId() != -1 && bean.getModbusDataTypeId() != -1) {
            try {
                User user = checkUser(request, result);
                if((user == null) || !Permissions.hasDataSourcePermission(user)) {
                	result.addRestMessage(getUnauthorizedMessage());
            		return result.createResponseEntity();
                }
                ModbusMaster modbusMaster = ModbusSerialMasterManager.instance.getMaster(bean.getConfiguration(), user);
                // serial=true only selects the serial start-error message key inside the helper.
                Integer writtenRegisters = writeModbusData(result, modbusMaster, bean.getSlaveId(), bean.getRangeId(), 
                		bean.getOffset(), true, bean.getModbusDataTypeId(), bean.getData());
                
                if(writtenRegisters != null)
                	return result.createResponseEntity(writtenRegisters);
            	
            } catch(ModbusInitException e) {
            	initException = true;
                result.addRestMessage(getInternalServerErrorMessage(e.getMessage()));
            } catch(Exception e) {
                result.addRestMessage(getInternalServerErrorMessage(e.getMessage()));
            } finally {
            	if(!initException)
            		ModbusSerialMasterManager.instance.yieldMaster(bean.getConfiguration().getCommPortId());
            }
            
        } else {
            
            if(bean.getRangeId() == -1)
            	result.addRestMessage(HttpStatus.UNPROCESSABLE_ENTITY, new TranslatableMessage("modbus.rest.invalidRange", bean.getRange()));
            if(bean.getModbusDataTypeId() == -1)
            	result.addRestMessage(HttpStatus.UNPROCESSABLE_ENTITY, new TranslatableMessage("modbus.rest.invalidDataType", bean.getModbusDataType()));
        }
        
        return result.createResponseEntity();
    }
    
    /**
     * Writes raw shorts to a serial slave; only the coil status and holding register ranges pass
     * validateRawModbusWrite.
     */
    @ApiOperation("Modbus Serial write raw")
    @ApiResponses(value = { 
    		@ApiResponse(code = 401, message = "Unauthorized user access", response = ResponseEntity.class),
    		@ApiResponse(code = 422, message = "Message is well formed but contains invalid data", response = ResponseEntity.class),
    		@ApiResponse(code = 500, message = "Error processing request", response = ResponseEntity.class)
    })
    @RequestMapping(method = RequestMethod.POST, value = "/serial/write-raw")
    public ResponseEntity<Integer> writeRawModbusSerialData(
    		@RequestBody ModbusSerialWriteRequest writeConfig,
    		HttpServletRequest request) {
        return validateRawModbusWrite(writeConfig, request);
    }
    
    //
    //Internet tools
    //

    @ApiOperation("Modbus IP Scan")
    @ApiResponses(value = { 
    		@ApiResponse(code = 401, message = "Unauthorized user access", response = ResponseEntity.class),
    		@ApiResponse(code = 422, message = "Message is well formed but contains invalid data", response = ResponseEntity.class),
    		@ApiResponse(code = 500, message = "Error processing request", response = ResponseEntity.class)
    })
    @RequestMapping(method = RequestMethod.POST, value = "/ip/scan")
    public ResponseEntity<Void> modbusIpScan(
    		@RequestBody ModbusIpConfigurationBean configuration,
            UriComponentsBuilder builder, HttpServletRequest request) {
        // Starts a node scan against an IP host. validate() runs on the configuration before the
        // user check, and createModbusIpMaster builds a new master that goes straight to the scan
        // resource. commPortId is passed as null because the IP master takes the non-serial
        // listener branch, which does not use it.
        RestProcessResult<Void> result = new RestProcessResult<>(HttpStatus.OK);
        configuration.validate();
        try {
            User user = this.checkUser(request, result);
            if(Permissions.hasDataSourcePermission(user)) {
                ModbusMaster modbusMaster = createModbusIpMaster(configuration);
                startScanningGetResource(modbusMaster, builder, result, null);
                return result.createResponseEntity();
            }else {
                result.addRestMessage(getUnauthorizedMessage());
                return result.createResponseEntity();
            }
        }catch(Exception e) {
            result.addRestMessage( getInternalServerErrorMessage(e.getMessage()));
            return result.createResponseEntity();
        }
    }
    
    /**
     * Reads one point locator from an IP slave. The master built here starts uninitialised, so
     * readModbusPointLocator both initialises and destroys it. serial=false selects the IP
     * start-error key.
     */
    @ApiOperation("Modbus IP Locator")
    @ApiResponses(value = { 
    		@ApiResponse(code = 401, message = "Unauthorized user access", response = ResponseEntity.class),
    		@ApiResponse(code = 422, message = "Message is well formed but contains invalid data", response = ResponseEntity.class),
    		@ApiResponse(code = 500, message = "Error processing request", response = ResponseEntity.class)
    })
    @RequestMapping(method = RequestMethod.POST, value = "/ip/locator")
    public ResponseEntity<String> readModbusIpLocator(
    		@RequestBody ModbusIpReadLocatorBean bean,
    		HttpServletRequest request) {
    	RestProcessResult<String> result = new RestProcessResult<>(HttpStatus.OK);

        User user = checkUser(request, result);
        if(user != null && Permissions.hasDataSourcePermission(user)) {
        	ModbusMaster modbusMaster = createModbusIpMaster(bean.getConfiguration());
            String readResponse = readModbusPointLocator(result, modbusMaster, bean.getLocator(), false);
            
            if(readResponse != null)
            	return result.createResponseEntity(readResponse);
        }else {
            result.addRestMessage(getUnauthorizedMessage());
        }

        return result.createResponseEntity();
    }
    
    @ApiOperation("Modbus IP Read")
    @ApiResponses(value = { 
    		@ApiResponse(code = 401, message = "Unauthorized user access", response = ResponseEntity.class),
    		@ApiResponse(code = 422, message = "Message is well formed but contains invalid data", response = ResponseEntity.class),
    		@ApiResponse(code = 500, message = "Error processing request", response = ResponseEntity.class)
    })
    @RequestMapping(method = RequestMethod.POST, value = "/ip/read")
    public ResponseEntity<List<String>> readModbusIpData(
    		@RequestBody ModbusIpReadRequest bean,
    		HttpServletRequest request) {
    	// Reads a block of coils or registers from an IP slave. validate() runs after the
    	// permission check, and a rangeId of -1 gives a 422. The fresh master is initialised and
    	// destroyed inside readModbusData.
    	RestProcessResult<List<String>> result = new RestProcessResult<>(HttpStatus.OK);

        User user = checkUser(request, result);
        if(user != null && Permissions.hasDataSourcePermission(user)) {
        	bean.validate();
        	if(bean.getRangeId() != -1) {
	        	ModbusMaster modbusMaster = createModbusIpMaster(bean.getConfiguration());
	            List<String> readResponses = readModbusData(result, modbusMaster, bean.getSlaveId(), bean.getRangeId(), 
	            		bean.getOffset(), bean.getLength(), false);
	            
	            if(readResponses != null)
	            	return result.createResponseEntity(readResponses);
        	} else {
        		result.addRestMessage(HttpStatus.UNPROCESSABLE_ENTITY, new TranslatableMessage("modbus.rest.invalidRange", bean.getRange()));
        	}
        }else {
            result.addRestMessage(getUnauthorizedMessage());
        }

        return result.createResponseEntity();
    }
    
    /**
     * Raw IP read. It returns shorts through the same validateRawModbusRead path as the serial
     * variant, which builds and destroys its own IP master.
     */
    @ApiOperation("Modbus IP read raw")
    @ApiResponses(value = { 
    		@ApiResponse(code = 401, message = "Unauthorized user access", response = ResponseEntity.class),
    		@ApiResponse(code = 422, message = "Message is well formed but contains invalid data", response = ResponseEntity.class),
    		@ApiResponse(code = 500, message = "Error processing request", response = ResponseEntity.class)
    })
    @RequestMapping(method = RequestMethod.POST, value = "/ip/read-raw")
    public ResponseEntity<ModbusReadResponse> readRawModbusIpData(
    		@RequestBody ModbusIpReadRequest readConfig,
    		HttpServletRequest request) {
        
        return validateRawModbusRead(readConfig, request);
    }
    
    /**
     * Writes comma-separated values to an IP slave with the same range and data type checks as the
     * serial write. Instead of a borrowed master, a new one is built per request, and
     * writeModbusData initialises and destroys it.
     */
    @ApiOperation("Modbus IP Write")
    @ApiResponses(value = { 
    		@ApiResponse(code = 401, message = "Unauthorized user access", response = ResponseEntity.class),
    		@ApiResponse(code = 422, message = "Message is well formed but contains invalid data", response = ResponseEntity.class),
    		@ApiResponse(code = 500, message = "Error processing request", response = ResponseEntity.class)
    })
    @RequestMapping(method = RequestMethod.POST, value = "/ip/write")
    public ResponseEntity<Integer> writeModbusIpData(
    		@RequestBody ModbusIpWriteRegistersBean bean,
    		HttpServletRequest request) {
    	RestProcessResult<Integer> result = new RestProcessResult<>(HttpStatus.OK);
        User user = checkUser(request, result);
        if(user != null && Permissions.hasDataSourcePermission(user)) {
        	if(bean.getRangeId() != -1 && bean.getModbusDataTypeId() != -1) {
	        	ModbusMaster modbusMaster = createModbusIpMaster(bean.getConfiguration());
	            Integer writtenRegisters = writeModbusData(result, modbusMaster, bean.getSlaveId(), 
	            		bean.getRangeId(), bean.getOffset(), false, bean.getModbusDataTypeId(), bean.getData());
	            
	            if(writtenRegisters != null)
	            	return result.createResponseEntity(writtenRegisters);
        	} else {
        		if(bean.getRangeId() == -1)
        			result.addRestMessage(HttpStatus.UNPROCESSABLE_ENTITY, new TranslatableMessage("modbus.rest.invalidRange", bean.getRange()));
        		if(bean.getModbusDataTypeId() == -1)
        			result.addRestMessage(HttpStatus.UNPROCESSABLE_ENTITY, new TranslatableMessage("modbus.rest.invalidDataType", bean.getModbusDataType()));
        	}
        }else {
            result.addRestMessage(getUnauthorizedMessage());
        }

        return result.createResponseEntity();
    }

    /**
     * Raw IP write. validateRawModbusWrite restricts the range to coil status or holding register
     * before any master is built.
     */
    @ApiOperation("Modbus IP write raw")
    @ApiResponses(value = { 
    		@ApiResponse(code = 401, message = "Unauthorized user access", response = ResponseEntity.class),
    		@ApiResponse(code = 422, message = "Message is well formed but contains invalid data", response = ResponseEntity.class),
    		@ApiResponse(code = 500, message = "Error processing request", response = ResponseEntity.class)
    })
    @RequestMapping(method = RequestMethod.POST, value = "/ip/write-raw")
    public ResponseEntity<Integer> writeRawModbusIpData(
    		@RequestBody ModbusIpWriteRequest writeConfig,
    		HttpServletRequest request) {
        return validateRawModbusWrite(writeConfig, request);
    }
    
    /**
     * Builds an uninitialised master from an IP configuration; the caller must call init() and,
     * later, destroy(). The transport string must exactly match a TransportType constant name,
     * otherwise valueOf throws IllegalArgumentException. The IP scan and both raw paths catch that
     * as a general exception.
     */
    private ModbusMaster createModbusIpMaster(ModbusIpConfigurationBean configuration) {
        configuration.validate();
        IpParameters params = new IpParameters();
        params.setHost(configuration.getHost());
        params.setPort(configuration.getPort());
        params.setEncapsulated(configuration.isEncapsulated());
        ModbusIpDataSourceVO.TransportType transportType = ModbusIpDataSourceVO.TransportType.valueOf(configuration.getTransport());
        
        
        ModbusMaster modbusMaster;
        // UDP masters get no epoll wrapper; only the TCP branch below attaches one.
        if (transportType == ModbusIpDataSourceVO.TransportType.UDP)
        	modbusMaster = new ModbusFactory().createUdpMaster(params);
        else {
        	// The boolean second argument turns keep-alive on only for TCP_KEEP_ALIVE; plain TCP
        	// passes false.
        	modbusMaster = new ModbusFactory().createTcpMaster(params, (transportType == ModbusIpDataSourceVO.TransportType.TCP_KEEP_ALIVE));
        	// Wraps the InputStreamEPoll obtained from the registered provider and hands it to
        	// this TCP master.
        	MangoInputStreamEPollWrapper epollWrapper = new MangoInputStreamEPollWrapper(Providers.get(InputStreamEPollProvider.class).getInputStreamEPoll());
        	modbusMaster.setePoll(epollWrapper);
        }
        
        // Timeout and retries come straight from the configuration and apply to both transports.
        modbusMaster.setTimeout(configuration.getTimeout());
        modbusMaster.setRetries(configuration.getRetries());
	
        return modbusMaster;
    }
    
    /**
     * Returns the read value as a string, or null after adding an error message to result. Locator
     * validation failures give 422 and return before the master is used. The master is initialised
     * only if it is not already, and destroyed in finally only when this call did the init, so a
     * master that arrives already initialised is left as it was.
     */
    private String readModbusPointLocator(RestProcessResult<String> result, ModbusMaster modbusMaster, ModbusPointLocatorBean locator, boolean serial) {
    	boolean init = false;
    	try {
    		locator.validate();
    	} catch (Exception e) {
    		result.addRestMessage(HttpStatus.UNPROCESSABLE_ENTITY, new TranslatableMessage("modbus.rest.locatorValidateFailed", e.getMessage()));
    		//Not initialised so no need to dispose
    		return null;
    	}
    	
        try {
        	// The locator is built before init, so a malformed charset name fails with
        	// IllegalCharsetNameException without opening a connection.
        	BaseLocator<?> bl = createModbusLocator(locator);
        	if(!modbusMaster.isInitialized()) {
	            modbusMaster.init();
	            init = true;
        	}
            // The Java type of value follows the locator's data type; stringifyLocatorReadValue
            // casts it accordingly.
            Object value = modbusMaster.getValue(bl);
            return stringifyLocatorReadValue(locator, value);
        }catch(ModbusInitException e) {
        	if(!serial)
        		result.addRestMessage(HttpStatus.INTERNAL_SERVER_ERROR, new TranslatableMessage("dsEdit.modbus.locatorTestIp.startError", e.getMessage()));
        	else
        		result.addRestMessage(HttpStatus.INTERNAL_SERVER_ERROR, new TranslatableMessage("dsEdit.modbus.locatorTestSerial.startError", e.getMessage()));
        }catch(ErrorResponseException e) {
            // A slave exception reply carries its own text, which is passed on through the
            // common.default message.
            result.addRestMessage(HttpStatus.INTERNAL_SERVER_ERROR, new TranslatableMessage("common.default", e.getErrorResponse().getExceptionMessage()));
        }catch(ModbusTransportException e) {
            result.addRestMessage(HttpStatus.INTERNAL_SERVER_ERROR, ModbusDataSourceRT.localExceptionMessage(e));
        }catch(IllegalCharsetNameException e) {
            result.addRestMessage(HttpStatus.INTERNAL_SERVER_ERROR, new TranslatableMessage("validate.invalidCharset"));
        }finally {
        	if(init)
        		modbusMaster.destroy();
        }
        
        // Reached only after one of the catches above, each of which added a message.
        return null;
    }
    
    /**
     * Reads length items from one range starting at offset and returns lines of the form address
     * ==> value, or null after adding an error message. Coil and input status ranges give
     * booleans, and register ranges give each 16-bit word through StreamUtils.toHex. The master is
     * initialised only if needed and destroyed only if this call initialised it.
     */
    private List<String> readModbusData(RestProcessResult<List<String>> result, ModbusMaster modbusMaster, int slaveId, int range,
    		int offset, int length, boolean serial) {
    	boolean binary = ((range == RegisterRange.COIL_STATUS) || (range == RegisterRange.INPUT_STATUS));
    	int readLength = length;
    	
        // Length is first capped at the master's maximum for this range, then cut so the last
        // address stays within 0..65535; only the second cut adds a message. Example: offset
        // 65500, length 200 and a cap of 125 give 125. Then 65500 + 125 = 65625 exceeds 65536, so
        // 36 items are read, and an OK-status readShortened message reports 36, 200 and 65500.
        if(readLength > modbusMaster.getMaxReadCount(range))
        	readLength = modbusMaster.getMaxReadCount(range);
        if((offset + readLength) > 65536) {
        	readLength = 65536 - offset;
        	result.addRestMessage(HttpStatus.OK, new TranslatableMessage("modbus.rest.readShortened", readLength, length, offset));
        }
        
        boolean init = false;
        try {
            ModbusRequest mreq = new ModbusFactory().createReadRequest(slaveId, range, offset, readLength);
            if(!modbusMaster.isInitialized()) {
	            modbusMaster.init();
	            init = true;
            }
            ReadResponse mres = (ReadResponse) modbusMaster.send(mreq);
            
            // An exception reply from the slave stops here with its message; the finally block
            // still destroys a master this call initialised.
            if (mres.isException()) {
            	result.addRestMessage(HttpStatus.INTERNAL_SERVER_ERROR, new TranslatableMessage("common.default", mres.getExceptionMessage()));
            	return null;
            }
                
            List<String> results = new ArrayList<String>();
            // Only the first readLength flags are used, since a coil response is packed into bytes
            // and may hold more booleans than were asked for.
            if (binary) {
                boolean[] data = mres.getBooleanData();
                for (int i = 0; i < readLength; i++) {
                    results.add(Integer.toString(offset + i) + " ==> " +
                    		Boolean.toString(data[i]));
                }
            } else {
                // Produces one line per 16-bit register; for example, offset 10 with two registers
                // gives lines for addresses 10 and 11.
                short[] data = mres.getShortData();
                for (int i = 0; i < readLength; i++)
                    results.add(Integer.toString(offset + i) + " ==> " + StreamUtils.toHex(data[i]));
            }
            
            return results;
        } catch(ModbusIdException e) {
            result.addRestMessage(HttpStatus.INTERNAL_SERVER_ERROR, ModbusDataSourceRT.localExceptionMessage(e));
        } catch(ModbusInitException e) {
            if(!serial)
        		result.addRestMessage(HttpStatus.INTERNAL_SERVER_ERROR, new TranslatableMessage("dsEdit.modbus.locatorTestIp.startError", e.getMessage()));
        	else
        		result.addRestMessage(HttpStatus.INTERNAL_SERVER_ERROR, new TranslatableMessage("dsEdit.modbus.locatorTestSerial.startError", e.getMessage()));
        }catch(ModbusTransportException e) {
            result.addRestMessage(HttpStatus.INTERNAL_SERVER_ERROR, ModbusDataSourceRT.localExceptionMessage(e));
        } finally {
        	if(init)
        		modbusMaster.destroy();
        }
        
        return null;
    }
    
    /**
     * Parses data as comma-separated values and writes them starting at offset, returning the
     * number of values written or null after adding an error message. Coil status writes one coil
     * per value. Every other range writes holding registers: a single bit for the binary data
     * type, otherwise each value encoded by the data type's locator. The result also gets an OK or
     * slave-exception message, and the master is destroyed in finally only if this call
     * initialised it.
     */
    private Integer writeModbusData(RestProcessResult<Integer> result, ModbusMaster modbusMaster, int slaveId, int range,
    		int offset, boolean serial, int dataType, String data) {
        boolean init = false;
        try {
        	// String.split drops trailing empty pieces, so "5,6," writes two values, while an
        	// empty string still yields one empty piece.
        	String[] dataPieces = data.split(",");
        	int length = dataPieces.length;
        	// The offset must be a 16-bit address; anything outside 0..65535 gives a 422 before
        	// any request is built or the master is touched.
        	if (offset < 0 || offset > 65535) {
        		result.addRestMessage(HttpStatus.UNPROCESSABLE_ENTITY, new TranslatableMessage("modbus.rest.invalidOffset", offset));
        		return null;
        	}
        	
            // Checks the range id before it is used to choose between the coil and register
            // request types.
            ModbusUtils.validateRegisterRange(range);
            ModbusRequest modbusRequest;
            if (range == RegisterRange.COIL_STATUS) {
            	boolean[] bData = new boolean[length];
	            // "1" or "true" in any case turns a coil on, as in the register bit below; anything
	            // else writes false.
	            for(int i=0; i<length; i++)	
	            	bData[i] = dataPieces[i].equalsIgnoreCase("1") || Boolean.valueOf(dataPieces[i]);
	            
            	length = bData.length;
                modbusRequest = new WriteCoilsRequest(slaveId, offset, bData);
            
            } else {
            	BaseLocator<?> locator;
            	// Modbus binary data type: write bit 0 of a holding register (the request names no bit)
            	if (dataType == DataType.BINARY) {
            		locator = BaseLocator.holdingRegisterBit(slaveId, offset, 0);
            		if(!modbusMaster.isInitialized()) {
        	            modbusMaster.init();
        	            init = true;
                	}
            		// Only the first piece matters: "1" or "true" in any case sets the bit,
            		// anything else clears it, and further pieces are ignored.
            		boolean value = false;
            		if(dataPieces[0].equalsIgnoreCase("1") || dataPieces[0].equalsIgnoreCase("true"))
            			value = true;
            		
                	modbusMaster.setValue(locator, value);
	            	// Returns 1 straight away because setValue already performed the write. No
	            	// response message is added on this path, and the finally block still destroys
	            	// the master if this call initialised it.
	            	return 1;
            	} else {
            		// The locator carries the data type, which decides how each value is encoded
            		// into registers.
            		locator = BaseLocator.holdingRegister(slaveId, offset, dataType);
                	// Both caps count values, not registers. Example: offset 65534 with three
                	// values keeps two, since 65536 - 65534 = 2.
                	if (length > modbusMaster.getMaxWriteRegisterCount())
                        length = modbusMaster.getMaxWriteRegisterCount();
	                
                	if((offset + length) > 65536)
	                	length = 65536 - offset;
                	
	                // Each row holds the registers for one value, so multi-register types give
	                // longer rows. For example, with a type that encodes to two registers, "1.5,2"
	                // gives two rows of 2 and a totalShorts of 4.
	                short[][] sDataMatrix = new short[length][];
	                int totalShorts = 0;
	                if (locator instanceof NumericLocator) {
	                    NumericLocator nl = (NumericLocator) locator;
	                    for (int i=0; i < length; i++) {
	                    	sDataMatrix[i] = nl.valueToShorts(Double.valueOf(dataPieces[i]));
	                    	totalShorts += sDataMatrix[i].length;
	                    }
	                } else if (locator instanceof StringLocator) {
	                    StringLocator sl = (StringLocator) locator;
	                    for (int i=0; i < length; i++) {
	                    	sDataMatrix[i] = sl.valueToShorts(dataPieces[i]);
	                    	totalShorts += sDataMatrix[i].length;
	                    }
	                }
                    // Rows are flattened in order into one contiguous block, which is written
                    // starting at offset.
                    short[] sData = new short[totalShorts];
                    
                    int i=0;
                    for(short[] sArray : sDataMatrix)
                    	for(short s : sArray)
                    		sData[i++] = s;
	                
	                modbusRequest = new WriteRegistersRequest(slaveId, offset, sData);
            	}
            }
            // Both the coil and register paths reach this single init point; the binary path did
            // its own init because it returns before getting here.
            if(!modbusMaster.isInitialized()) {
	            modbusMaster.init();
	            init = true;
        	}
            
            ModbusResponse mres = modbusMaster.send(modbusRequest);
            // A slave exception still returns length below; the outcome shows only in the message
            // status added here.
            if (mres.isException())
            	result.addRestMessage(HttpStatus.INTERNAL_SERVER_ERROR, new TranslatableMessage("common.default", mres.getExceptionMessage()));
            else
                result.addRestMessage(HttpStatus.OK, new TranslatableMessage("common.default", "Write OK"));
            
            // For coils this is the number of pieces. For registers it is the number of values
            // left after the caps, which for multi-register types is smaller than the number of
            // registers written.
            return length;
            
        }catch(ModbusIdException e) {
            result.addRestMessage(HttpStatus.INTERNAL_SERVER_ERROR, ModbusDataSourceRT.localExceptionMessage(e));
        }catch(ModbusInitException e) {
            if(!serial)
        		result.addRestMessage(HttpStatus.INTERNAL_SERVER_ERROR, new TranslatableMessage("dsEdit.modbus.locatorTestIp.startError", e.getMessage()));
        	else
        		result.addRestMessage(HttpStatus.INTERNAL_SERVER_ERROR, new TranslatableMessage("dsEdit.modbus.locatorTestSerial.startError", e.getMessage()));
        } catch(ModbusTransportException | ErrorResponseException e) {
            result.addRestMessage(HttpStatus.INTERNAL_SERVER_ERROR, ModbusDataSourceRT.localExceptionMessage(e));
        } finally {
        	if(init)
        		modbusMaster.destroy();
        }
        
        return null;
    }
    
    /**
     * Turns a locator read into text. Binary and character data types are returned as read. Every
     * other type is treated as a number and scaled as value * multiplier + additive; for example,
     * a raw 10 with multiplier 2 and additive 1 gives "21.0". The data type id is looked up from
     * the bean's type name.
     */
    private String stringifyLocatorReadValue(ModbusPointLocatorBean bean, Object value) {
    	int dataType = ModbusPointLocatorVO.MODBUS_DATA_TYPE_CODES.getId(bean.getModbusDataType());
    	if(dataType == DataType.BINARY) {
    		return String.valueOf((Boolean) value);
    		
    	}else if((dataType == DataType.CHAR) || (dataType == DataType.VARCHAR)) {
    		return (String) value;
    	}
        double newValue = ((Number) value).doubleValue();
        newValue *= bean.getMultiplier();
        newValue += bean.getAdditive();
        return String.valueOf(newValue);
    }
    
    /**
     * Maps the bean onto a modbus4j locator. Charset.forName throws IllegalCharsetNameException
     * for a malformed name, which readModbusPointLocator reports as an invalid charset.
     */
    private BaseLocator<?> createModbusLocator(ModbusPointLocatorBean bean) {
        return BaseLocator.createLocator(bean.getSlaveId(), bean.getRangeId(), bean.getOffset(), 
        		bean.getModbusDataTypeId(), bean.getBit(), bean.getRegisterCount(), Charset.forName(bean.getCharset()));
    }
    
    /**
     * Creates and stores a scan resource for the master and adds a Location header for polling. A
     * SerialMaster gets the serial listener, which is also given the comm port id; any other
     * master gets the general listener. No message is added, so the start call answers with the
     * status its caller set.
     */
    private void startScanningGetResource(ModbusMaster modbusMaster, UriComponentsBuilder builder,
            RestProcessResult<?> result, String commPortId) {
        // The same id keys the container entry and fills the Location path.
        String resourceId = scanResourceContainer.generateResourceId();

        ModbusNodeScanListenerTemporaryResource resource;
        if(modbusMaster instanceof SerialMaster) {
            resource = new ModbusNodeScanListenerTemporaryResource(resourceId, new ModbusSerialNodeScanListener(Common.getTranslations(), modbusMaster, commPortId));
        }else{
            resource = new ModbusNodeScanListenerTemporaryResource(resourceId, new ModbusNodeScanListener(Common.getTranslations(), modbusMaster, true));
        }

        // Resource expires after 10 minutes
        scanResourceContainer.put(resourceId, resource, new Date(System.currentTimeMillis() + 600000L));
        
        // The path matches this controller's GET and PUT /scan/{resourceId} mappings; for example,
        // id X expands to /v1/modbus/scan/X under the request's base.
        URI location = builder.path("/v1/modbus/scan/{id}").buildAndExpand(resourceId).toUri();
        result.addHeader("Location", location.toString());
    }

    /**
     * Its message is the portInUse text, built from the portOwned text and the owner name and
     * translated with the platform translations at construction.
     */
    class PortOwnedException extends Exception {
        private static final long serialVersionUID = 1L;

        public PortOwnedException(String owner) {
            super(new TranslatableMessage("event.serial.portInUse", new TranslatableMessage(
                    "event.serial.portOwned"), owner).translate(Common.getTranslations()));
        }
    }
    
    /**
     * Shared front end for both raw read endpoints. Permission is checked first, then validate();
     * a rangeId of -1 gives a 422, and otherwise readRawModbusData builds the whole response.
     */
    private ResponseEntity<ModbusReadResponse> validateRawModbusRead(ModbusReadRequest<?> readConfig, HttpServletRequest request) {
        RestProcessResult<ModbusReadResponse> result = new RestProcessResult<>(HttpStatus.OK);

        User user = checkUser(request, result);
        if(user != null && Permissions.hasDataSourcePermission(user)) {
        	readConfig.validate();
        	if(readConfig.getRangeId() == -1){
        		result.addRestMessage(HttpStatus.UNPROCESSABLE_ENTITY, new TranslatableMessage("modbus.rest.invalidRange", readConfig.getRange()));
        	}else {
        		return readRawModbusData(result, readConfig, user);
        	}
        }else {
            result.addRestMessage(getUnauthorizedMessage());
        }
        return result.createResponseEntity();
    }
    
    /**
     * Picks the transport from the request's concrete type: serial requests borrow the port's
     * master, and any other request is cast as an IP request and gets a new master. It applies the
     * same length caps and readShortened message as readModbusData but returns the values as
     * shorts. In finally, an IP master is destroyed whenever one was built, and a serial master is
     * yielded unless a ModbusInitException occurred.
     */
    private ResponseEntity<ModbusReadResponse> readRawModbusData(RestProcessResult<ModbusReadResponse> result, ModbusReadRequest<?> readConfig, User user) {
        ModbusMaster modbusMaster = null;
        boolean initException = false;
        int range = readConfig.getRangeId();
        int slaveId = readConfig.getSlaveId();
    	int offset = readConfig.getOffset();
    	boolean serial = readConfig instanceof ModbusSerialReadRequest;
    	int length = readConfig.getLength();
        try {
            if (!serial) {
            	ModbusIpReadRequest ipReadConfig = (ModbusIpReadRequest) readConfig;
                modbusMaster = createModbusIpMaster(ipReadConfig.getConfiguration());
            } else {
            	ModbusSerialReadRequest serialReadConfig = (ModbusSerialReadRequest) readConfig;
                modbusMaster = ModbusSerialMasterManager.instance.getMaster(serialReadConfig.getConfiguration(), user);
            }

            
            int readLength = length;
            if(readLength > modbusMaster.getMaxReadCount(range))
            	readLength = modbusMaster.getMaxReadCount(range);
            if((offset + readLength) > 65536) {
            	readLength = 65536 - offset;
            	 result.addRestMessage(HttpStatus.OK, new TranslatableMessage("modbus.rest.readShortened", readLength, length, offset));
            }
            
            ModbusRequest mreq = new ModbusFactory().createReadRequest(slaveId, range, offset, readLength);
            // Only the fresh IP master is initialised here; the serial master is used as getMaster
            // returned it.
            if (!serial)
                modbusMaster.init();
            ReadResponse mres = (ReadResponse) modbusMaster.send(mreq);
            
            if (mres.isException()) {
            	result.addRestMessage(HttpStatus.INTERNAL_SERVER_ERROR, new TranslatableMessage("common.default", mres.getExceptionMessage()));
            } else {
                short[] shortData;
                // Coil and input bits become 1 or 0 so both kinds of range share one short[]
                // reply; only the first readLength flags are copied.
                if (range == RegisterRange.COIL_STATUS || range == RegisterRange.INPUT_STATUS) {
                    boolean[] responseData = mres.getBooleanData();
                    shortData = new short[readLength];
                    for (int i = 0; i < readLength; i++)
                        shortData[i] = (short) (responseData[i] ? 1 : 0);
                } else {
                    shortData = mres.getShortData();
                }

                return result.createResponseEntity(new ModbusReadResponse(shortData));
            }

        } catch (ModbusIdException e) {
            result.addRestMessage(HttpStatus.INTERNAL_SERVER_ERROR, ModbusDataSourceRT.localExceptionMessage(e));
        } catch (ModbusInitException e) {
            // For an IP request this flag can also be set by init(); finally still destroys that
            // master, because the flag is consulted only for serial requests.
            initException = true;
        	if(serial)
        		result.addRestMessage(HttpStatus.INTERNAL_SERVER_ERROR, new TranslatableMessage("dsEdit.modbus.locatorTestSerial.startError", e.getMessage()));
        	else
        		result.addRestMessage(HttpStatus.INTERNAL_SERVER_ERROR, new TranslatableMessage("dsEdit.modbus.locatorTestIp.startError", e.getMessage()));
        } catch (ModbusTransportException e) {
            result.addRestMessage(HttpStatus.INTERNAL_SERVER_ERROR, ModbusDataSourceRT.localExceptionMessage(e));
        } catch (Exception e) {
            result.addRestMessage(HttpStatus.INTERNAL_SERVER_ERROR, new TranslatableMessage("common.default", e.getMessage()));
        } finally {
            if (modbusMaster != null ) {
                if (!serial)
                    modbusMaster.destroy();
                else if (!initException)
                    ModbusSerialMasterManager.instance.yieldMaster(((ModbusSerialReadRequest) readConfig).getConfiguration().getCommPortId());
            }
        }

        return result.createResponseEntity();
    }
    
    /**
     * Shared front end for both raw write endpoints. Only the coil status and holding register
     * ranges are accepted; any other range, including an unresolved -1, gives a 422 before a
     * master is created.
     */
    private ResponseEntity<Integer> validateRawModbusWrite(ModbusWriteRequest<?> writeConfig, HttpServletRequest request) {
        RestProcessResult<Integer> result = new RestProcessResult<>(HttpStatus.OK);

        User user = checkUser(request, result);
        if(user != null && Permissions.hasDataSourcePermission(user)) {
        	writeConfig.validate();
        	int range = writeConfig.getRangeId();
        	if((range != RegisterRange.COIL_STATUS) && (range != RegisterRange.HOLDING_REGISTER)){
        		result.addRestMessage(HttpStatus.UNPROCESSABLE_ENTITY, new TranslatableMessage("modbus.rest.invalidRange", writeConfig.getRange()));
        	}else {
        		Integer writtenRegisters = writeRawModbusData(result, writeConfig, user);
        		if(writtenRegisters != null)
                	return result.createResponseEntity(writtenRegisters);
        	}
        }else {
            result.addRestMessage(getUnauthorizedMessage());
        }

        return result.createResponseEntity();
    }
    
    /**
     * Builds a new IP master or borrows the serial port's master, turns the data shorts into the
     * matching write request and sends it. It returns the number of items written, or null after
     * adding an error message. As in the raw read, an IP master is initialised here and destroyed
     * in finally, while a serial master is yielded unless a ModbusInitException occurred.
     */
    private Integer writeRawModbusData(RestProcessResult<Integer> result, ModbusWriteRequest<?> writeConfig, User user) {
        ModbusMaster modbusMaster = null;
        boolean initException = false;
        int range = writeConfig.getRangeId();
        int slaveId = writeConfig.getSlaveId();
    	int offset = writeConfig.getOffset();
    	boolean serial = writeConfig instanceof ModbusSerialWriteRequest;
        try {
            if (writeConfig instanceof ModbusIpWriteRequest) {
            	ModbusIpWriteRequest ipWriteConfig = (ModbusIpWriteRequest) writeConfig;
                modbusMaster = createModbusIpMaster(ipWriteConfig.getConfiguration());
            } else {
            	ModbusSerialWriteRequest serialWriteConfig = (ModbusSerialWriteRequest) writeConfig;
                modbusMaster = ModbusSerialMasterManager.instance.getMaster(serialWriteConfig.getConfiguration(), user);
            }
            
            ModbusUtils.validateRegisterRange(range);
            short[] shorts = writeConfig.getData();
            int length = shorts.length;
            
            ModbusRequest modbusRequest;
            // For coils any non-zero short means on; for example, [0, 5, 0] becomes false, true,
            // false.
            if (range == RegisterRange.COIL_STATUS) {
                boolean[] bools = new boolean[shorts.length];
                
                for (int i = 0; i < bools.length; i++)
                    bools[i] = shorts[i] != 0;

                // One item uses the single-write request and more than one the multiple-write
                // request, for coils and registers alike.
                if (bools.length == 1)
                    modbusRequest = new WriteCoilRequest(slaveId, offset, bools[0]);
                else
                    modbusRequest = new WriteCoilsRequest(slaveId, offset, bools);

            } else {
                if (shorts.length == 1)
                    modbusRequest = new WriteRegisterRequest(slaveId, offset, shorts[0]);
                else
                    modbusRequest = new WriteRegistersRequest(slaveId, offset, shorts);
            }
            if (!serial)
                modbusMaster.init();
            ModbusResponse mres = modbusMaster.send(modbusRequest);
            if (mres.isException())
            	result.addRestMessage(HttpStatus.INTERNAL_SERVER_ERROR, new TranslatableMessage("common.default", mres.getExceptionMessage()));
            else
                result.addRestMessage(HttpStatus.OK, new TranslatableMessage("common.default", "Write OK"));
            
            // The count is the number of data shorts. It is returned even when the slave answered
            // with an exception, since the outcome is carried by the message added above.
            return length;

        } catch (ModbusIdException e) {
            result.addRestMessage(HttpStatus.INTERNAL_SERVER_ERROR, ModbusDataSourceRT.localExceptionMessage(e));
        } catch (ModbusInitException e) {
            initException = true;
        	if(serial)
        		result.addRestMessage(HttpStatus.INTERNAL_SERVER_ERROR, new TranslatableMessage("dsEdit.modbus.locatorTestSerial.startError", e.getMessage()));
        	else
        		result.addRestMessage(HttpStatus.INTERNAL_SERVER_ERROR, new TranslatableMessage("dsEdit.modbus.locatorTestIp.startError", e.getMessage()));
        } catch (ModbusTransportException e) {
            result.addRestMessage(HttpStatus.INTERNAL_SERVER_ERROR, ModbusDataSourceRT.localExceptionMessage(e));
        } catch (Exception e) {
            result.addRestMessage(HttpStatus.INTERNAL_SERVER_ERROR, new TranslatableMessage("common.default", e.getMessage()));
        } finally {
        	if (modbusMaster != null) {
                if (!serial)
                    modbusMaster.destroy();
                else if (!initException)
                    ModbusSerialMasterManager.instance.yieldMaster(((ModbusSerialWriteRequest) writeConfig).getConfiguration().getCommPortId());
            }
        }
        
        return null;
    }
}
