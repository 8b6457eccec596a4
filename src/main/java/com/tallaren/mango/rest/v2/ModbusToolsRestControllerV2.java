/*
 * Exposes REST endpoints under /v2/modbus that scan for Modbus nodes, read one point locator, read
 * a block of coils or registers, and write values, each over either a serial port or an IP link.
 * Every read and write endpoint validates its request model and obtains a ModbusMaster: IP masters
 * are built fresh from IpParameters, while serial ones come from ModbusSerialMasterManager. It
 * then sends one request and releases the master in a finally block. Scans instead hand the master
 * to a ModbusNodeScanListener kept as a temporary resource in a shared container. Clients poll or
 * cancel a scan by the id given in the Location header that the scan call returns. Typed helpers
 * map values to addresses or encode JSON values by data type; raw helpers exchange plain arrays of
 * 16-bit words.
 */
package com.tallaren.mango.rest.v2;

import com.tallaren.mango.rest.v2.exception.AbstractRestV2Exception;
import com.tallaren.mango.rest.v2.exception.GenericRestException;
import com.tallaren.mango.rest.v2.exception.ServerErrorException;
import com.tallaren.mango.rest.v2.model.BaseModbusConfigurationModel;
import com.tallaren.mango.rest.v2.model.ModbusIpConfigurationModel;
import com.tallaren.mango.rest.v2.model.ModbusIpReadLocatorRequest;
import com.tallaren.mango.rest.v2.model.ModbusIpReadRequest;
import com.tallaren.mango.rest.v2.model.ModbusIpWriteRequest;
import com.tallaren.mango.rest.v2.model.ModbusPointLocatorModel;
import com.tallaren.mango.rest.v2.model.ModbusReadRequest;
import com.tallaren.mango.rest.v2.model.ModbusReadResponse;
import com.tallaren.mango.rest.v2.model.ModbusSerialConfigurationModel;
import com.tallaren.mango.rest.v2.model.ModbusSerialReadLocatorRequest;
import com.tallaren.mango.rest.v2.model.ModbusSerialReadRequest;
import com.tallaren.mango.rest.v2.model.ModbusSerialWriteRequest;
import com.tallaren.mango.rest.v2.model.ModbusWriteRequest;
import com.tallaren.mango.rest.v2.model.TypedModbusIpWriteRequest;
import com.tallaren.mango.rest.v2.model.TypedModbusSerialWriteRequest;
import com.tallaren.mango.rest.v2.util.MangoRestTemporaryResourceContainer;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.DataSourceDao;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.modbus.dwr.ModbusNodeScanListener;
import com.serotonin.m2m2.modbus.rt.MangoInputStreamEPollWrapper;
import com.serotonin.m2m2.modbus.rt.ModbusDataSourceRT;
import com.serotonin.m2m2.modbus.rt.ModbusSerialMasterManager;
import com.serotonin.m2m2.modbus.vo.ModbusIpDataSourceVO;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.m2m2.vo.permission.Permissions;
import com.serotonin.m2m2.web.mvc.rest.v1.message.RestProcessResult;
import com.serotonin.modbus4j.ModbusFactory;
import com.serotonin.modbus4j.ModbusMaster;
import com.serotonin.modbus4j.base.ModbusUtils;
import com.serotonin.modbus4j.code.RegisterRange;
import com.serotonin.modbus4j.exception.ModbusIdException;
import com.serotonin.modbus4j.exception.ModbusInitException;
import com.serotonin.modbus4j.exception.ModbusTransportException;
import com.serotonin.modbus4j.ip.IpParameters;
import com.serotonin.modbus4j.locator.BaseLocator;
import com.serotonin.modbus4j.locator.BinaryLocator;
import com.serotonin.modbus4j.locator.NumericLocator;
import com.serotonin.modbus4j.locator.StringLocator;
import com.serotonin.modbus4j.msg.ModbusRequest;
import com.serotonin.modbus4j.msg.ModbusResponse;
import com.serotonin.modbus4j.msg.ReadResponse;
import com.serotonin.modbus4j.msg.WriteCoilRequest;
import com.serotonin.modbus4j.msg.WriteCoilsRequest;
import com.serotonin.modbus4j.msg.WriteRegisterRequest;
import com.serotonin.modbus4j.msg.WriteRegistersRequest;
import com.serotonin.provider.InputStreamEPollProvider;
import com.serotonin.provider.Providers;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Request handling keeps no state between calls apart from scanResourceContainer, which the scan
 * endpoints write and the status and cancel endpoints read, so both sides of a scan depend on this
 * one controller instance.
 */
@Api(value="Modbus Tools", description="Read or write Modbus data, or scan for nodes")
@RestController
@RequestMapping("/v2/modbus")
public class ModbusToolsRestControllerV2 extends AbstractMangoRestV2Controller{

	/**
	 * Only the constructor logs through this.
	 */
	private static final Log LOG = LogFactory.getLog(ModbusToolsRestControllerV2.class);

	/**
	 * Holds scan resources keyed by the id generated in startScanningGetResource;
	 * getDiscoveredNodes and cancelScan look ids up here and nowhere else.
	 */
	private MangoRestTemporaryResourceContainer<ModbusNodeScanListenerTemporaryResource> scanResourceContainer;

	/**
	 * Creates the scan container with the prefix given to it; no Modbus connection is opened until
	 * a request arrives.
	 */
	public ModbusToolsRestControllerV2(){
		LOG.debug("Creating Modbus Tools Rest Controller");
		this.scanResourceContainer = new MangoRestTemporaryResourceContainer<>("MODBUS_SCAN_");
	}

	@ApiOperation(
			value = "Modbus Serial Scan",
			notes = "Uses enabled data source's configuration if exists"
			)
	@ApiResponses({
		@ApiResponse(code = 401, message="Unauthorized user access", response=ResponseEntity.class),
		@ApiResponse(code = 409, message="Serial port conflict", response=ResponseEntity.class),
		@ApiResponse(code = 422, message="Message is well formed but contains invalid data", response=ResponseEntity.class),
		@ApiResponse(code = 500, message="Error processing request", response=ResponseEntity.class),
	})
	@RequestMapping(method = RequestMethod.POST, value = "/serial/scan")
	public ResponseEntity<Void> modbusSerialScan(@RequestBody ModbusSerialConfigurationModel configuration,
			@AuthenticationPrincipal User user, UriComponentsBuilder builder){

		// A scan response has no body; its only payload is the Location header that
		// startScanningGetResource adds to this result.
		RestProcessResult<Void> result = new RestProcessResult<>(HttpStatus.OK);
		// Validation runs before a serial master is requested, so a bad configuration fails
		// without touching the port.
		configuration.validate();
		// No data source permission check runs in this method; the user is passed to
		// ModbusSerialMasterManager.getMaster, and a ModbusInitException from it becomes a
		// ModbusRestInitException with status 500.
		ModbusMaster modbusMaster = getSerialMaster(configuration, user);
		// Unlike every read and write path, the master is neither destroyed nor yielded here; it
		// is handed to the ModbusNodeScanListener inside the new temporary resource.
		startScanningGetResource(user, modbusMaster, builder, result);

		return result.createResponseEntity();
	}
	
	@ApiOperation(
			value = "Existing Modbus Scan Status",
			notes = "Polls temporary resource for scan results."
			)
	@ApiResponses({
		@ApiResponse(code = 401, message="Unauthorized user access", response=ResponseEntity.class),
		@ApiResponse(code = 404, message="No resource exists with given id", response=ResponseEntity.class),
		@ApiResponse(code = 500, message="Error processing request", response=ResponseEntity.class),
	})
    @RequestMapping(method = RequestMethod.GET, value = "/scan/{resourceId}")
    public ResponseEntity<ModbusNodeScanListenerTemporaryResource> getDiscoveredNodes(
            @AuthenticationPrincipal User user,
            @ApiParam(value = "Resource id", required = true, allowMultiple = false)
            @PathVariable String resourceId) {

		RestProcessResult<ModbusNodeScanListenerTemporaryResource> result = new RestProcessResult<>(HttpStatus.OK);
		ModbusNodeScanListenerTemporaryResource resource = scanResourceContainer.get(resourceId);
		// The resource was created with the user who started the scan, and checkUser is given the
		// caller before the resource is returned.
		resource.checkUser(user);
        
        return result.createResponseEntity(resource);
    }
	
	@ApiOperation(
			value = "Cancel Existing Modbus Scan",
			notes = ""
			)
	@ApiResponses({
		@ApiResponse(code = 401, message="Unauthorized user access", response=ResponseEntity.class),
		@ApiResponse(code = 404, message="No resource exists with given id", response=ResponseEntity.class),
		@ApiResponse(code = 500, message="Error processing request", response=ResponseEntity.class),
	})
    @RequestMapping(method = RequestMethod.PUT, value = "/scan/{resourceId}")
    public ResponseEntity<ModbusNodeScanListenerTemporaryResource> cancelScan(
            @AuthenticationPrincipal User user,
            @ApiParam(value = "Resource id", required = true, allowMultiple = false)
            @PathVariable String resourceId) {

		RestProcessResult<ModbusNodeScanListenerTemporaryResource> result = new RestProcessResult<ModbusNodeScanListenerTemporaryResource>(HttpStatus.OK);
		ModbusNodeScanListenerTemporaryResource resource = scanResourceContainer.get(resourceId);
		// Cancellation is delegated along with the caller, and the same resource object is
		// returned so the client sees its state after the request.
		resource.cancelScan(user);
		return result.createResponseEntity(resource);
    }

	@ApiOperation(
			value = "Modbus Serial Locator",
			notes = "Uses enabled data source's configuration if exists"
			)
	@ApiResponses({
		@ApiResponse(code = 401, message="Unauthorized user access", response=ResponseEntity.class),
		@ApiResponse(code = 422, message="Message is well formed but contains invalid data", response=ResponseEntity.class),
		@ApiResponse(code = 500, message="Error processing request", response=ResponseEntity.class),
	})
	@RequestMapping(method = RequestMethod.POST, value = "/serial/locator")
	public ResponseEntity<Object> readModbusSerialLocator(@RequestBody ModbusSerialReadLocatorRequest model,
			@AuthenticationPrincipal User user) {
		RestProcessResult<Object> result = new RestProcessResult<Object>(HttpStatus.OK);
		model.validate();
		ModbusMaster modbusMaster = getSerialMaster(model.getConfiguration(), user);
		// serial=true makes readModbusPointLocator yield the manager's master back when it did not
		// initialise it itself, instead of leaving it held.
		return result.createResponseEntity(readModbusPointLocator(modbusMaster, model.getLocator(), true));
	}
	
	@PreAuthorize("hasDataSourcePermission()")
	@ApiOperation(
			value = "Modbus Serial Read",
			notes = "Uses enabled data source's configuration if exists, return map of address to value at that address."
			)
	@ApiResponses({
		@ApiResponse(code = 401, message="Unauthorized user access", response=ResponseEntity.class),
		@ApiResponse(code = 422, message="Message is well formed but contains invalid data", response=ResponseEntity.class),
		@ApiResponse(code = 500, message="Error processing request", response=ResponseEntity.class),
	})
    @RequestMapping(method = RequestMethod.POST, value = "/serial/read")
    public ResponseEntity<Map<Integer, Object>> readModbusSerialData(@RequestBody ModbusSerialReadRequest bean,
    		@AuthenticationPrincipal User user) {
    	RestProcessResult<Map<Integer, Object>> result = new RestProcessResult<Map<Integer, Object>>(HttpStatus.OK);
    	bean.validate();
    	ModbusMaster modbusMaster = getSerialMaster(bean.getConfiguration(), user);
    	// The returned map is keyed by absolute address, and readModbusData may shorten the
    	// requested length without telling the caller.
    	return result.createResponseEntity(readModbusData(modbusMaster, bean.getSlaveId(), 
    			bean.getRangeId(), bean.getOffset(), bean.getLength(), true));
	}
	
	@PreAuthorize("hasDataSourcePermission()")
	@ApiOperation(
			value = "Modbus Serial read raw"
			)
	@ApiResponses({
		@ApiResponse(code = 200, message="Success", response=ResponseEntity.class),
		@ApiResponse(code = 422, message="Message is well formed but contains invalid data", response=ResponseEntity.class),
		@ApiResponse(code = 500, message="General processing error", response=ResponseEntity.class)
	})
	@RequestMapping(method = RequestMethod.POST, value = "/serial/read-raw")
	public ResponseEntity<ModbusReadResponse> readRawModbusSerialData(@RequestBody ModbusSerialReadRequest readConfig,
			@AuthenticationPrincipal User user) {
		// The IP raw read uses the same helper; readRawModbusData tells the two apart by the
		// request's runtime type.
		return validateRawModbusRead(readConfig, user);
	}

	@ApiOperation(
			value = "Modbus Serial Write",
			notes = "Uses enabled data source's configuration if exists"
			)
	@ApiResponses({
		@ApiResponse(code = 401, message="Unauthorized user access", response=ResponseEntity.class),
		@ApiResponse(code = 422, message="Message is well formed but contains invalid data", response=ResponseEntity.class),
		@ApiResponse(code = 500, message="Error processing request", response=ResponseEntity.class),
	})
    @RequestMapping(method = RequestMethod.POST, value = "/serial/write")
    public ResponseEntity<Integer> writeModbusSerialData(@RequestBody TypedModbusSerialWriteRequest bean,
    		@AuthenticationPrincipal User user) { 
    	RestProcessResult<Integer> result = new RestProcessResult<Integer>(HttpStatus.OK);
    	bean.validate();
    	ModbusMaster modbusMaster = getSerialMaster(bean.getConfiguration(), user);
    	// writeModbusData returns the number of values written, which for register ranges can be
    	// fewer than were sent, and adds a "Write OK" message to this result on success.
    	return result.createResponseEntity(writeModbusData(result, modbusMaster, bean.getSlaveId(), 
    				bean.getRangeId(), bean.getOffset(), true, bean.getModbusDataTypeId(), bean.getData()));
	}
	
	@PreAuthorize("hasDataSourcePermission()")
	@ApiOperation(
			value = "Modbus Serial write raw"
			)
	@ApiResponses({
		@ApiResponse(code = 401, message="Unauthorized user access", response=ResponseEntity.class),
		@ApiResponse(code = 422, message="Message is well formed but contains invalid data", response=ResponseEntity.class),
		@ApiResponse(code = 500, message="Error processing request", response=ResponseEntity.class),
	})
	@RequestMapping(method = RequestMethod.POST, value = "/serial/write-raw")
	public ResponseEntity<Integer> writeRawModbusSerialData(@RequestBody ModbusSerialWriteRequest writeConfig,
			@AuthenticationPrincipal User user) {
		// Failures come back as messages on the result rather than as thrown exceptions; see
		// writeRawModbusData.
		return validateRawModbusWrite(writeConfig, user);
	}
	
	@ApiOperation(
			value = "Modbus IP Scan"
			)
	@ApiResponses({
		@ApiResponse(code = 401, message="Unauthorized user access", response=ResponseEntity.class),
		@ApiResponse(code = 422, message="Message is well formed but contains invalid data", response=ResponseEntity.class),
		@ApiResponse(code = 500, message="Error processing request", response=ResponseEntity.class),
	})
	@RequestMapping(method = RequestMethod.POST, value = "/ip/scan")
	public ResponseEntity<Void> modbusIpScan(@RequestBody ModbusIpConfigurationModel configuration,
			UriComponentsBuilder builder, @AuthenticationPrincipal User user){
		RestProcessResult<Void> result = new RestProcessResult<Void>(HttpStatus.OK);
		configuration.validate();
		// createModbusIpMaster checks data source permission before building a new master, which
		// then stays with the scan listener.
		ModbusMaster modbusMaster = createModbusIpMaster(configuration, user);
		startScanningGetResource(user, modbusMaster, builder, result);

		return result.createResponseEntity();
	}
	
	@PreAuthorize("hasDataSourcePermission()")
	@ApiOperation(
			value = "Modbus IP Locator"
			)
	@ApiResponses({
		@ApiResponse(code = 401, message="Unauthorized user access", response=ResponseEntity.class),
		@ApiResponse(code = 422, message="Message is well formed but contains invalid data", response=ResponseEntity.class),
		@ApiResponse(code = 500, message="Error processing request", response=ResponseEntity.class),
	})
	@RequestMapping(method = RequestMethod.POST, value = "/ip/locator")
	public ResponseEntity<Object> readModbusIpLocator(@RequestBody ModbusIpReadLocatorRequest bean, @AuthenticationPrincipal User user) {
		RestProcessResult<Object> result = new RestProcessResult<Object>(HttpStatus.OK);
		bean.validate();
		// serial=false because this master was created for this call alone; it starts
		// uninitialised, so the helper initialises it and then destroys it.
		ModbusMaster modbusMaster = createModbusIpMaster(bean.getConfiguration(), user);
		return result.createResponseEntity(readModbusPointLocator(modbusMaster, bean.getLocator(), false));
	}

	@PreAuthorize("hasDataSourcePermission()")
	@ApiOperation(
			value = "Modbus IP Read"
			)
	@ApiResponses({
		@ApiResponse(code = 401, message="Unauthorized user access", response=ResponseEntity.class),
		@ApiResponse(code = 422, message="Message is well formed but contains invalid data", response=ResponseEntity.class),
		@ApiResponse(code = 500, message="Error processing request", response=ResponseEntity.class),
	})
	@RequestMapping(method = RequestMethod.POST, value = "/ip/read")
	public ResponseEntity<Map<Integer, Object>> readModbusIpData(@RequestBody ModbusIpReadRequest bean, @AuthenticationPrincipal User user) {
		RestProcessResult<Map<Integer, Object>> result = new RestProcessResult<Map<Integer, Object>>(HttpStatus.OK);
		bean.validate();
		ModbusMaster modbusMaster = createModbusIpMaster(bean.getConfiguration(), user);
		
		// The fresh IP master is initialised and destroyed inside readModbusData, so no connection
		// outlives this request.
		return result.createResponseEntity(readModbusData(modbusMaster, bean.getSlaveId(), bean.getRangeId(), bean.getOffset(), 
				bean.getLength(), false));
	}

	@PreAuthorize("hasDataSourcePermission()")
	@ApiOperation(
			value = "Modbus IP read raw"
			)
	@ApiResponses({
		@ApiResponse(code = 401, message="Unauthorized user access", response=ResponseEntity.class),
		@ApiResponse(code = 422, message="Message is well formed but contains invalid data", response=ResponseEntity.class),
		@ApiResponse(code = 500, message="Error processing request", response=ResponseEntity.class),
	})
	@RequestMapping(method = RequestMethod.POST, value = "/ip/read-raw")
	public ResponseEntity<ModbusReadResponse> readRawModbusIpData(@RequestBody ModbusIpReadRequest readConfig,
			@AuthenticationPrincipal User user) {
		return validateRawModbusRead(readConfig, user);
	}
	
	@PreAuthorize("hasDataSourcePermission()")
	@ApiOperation(
			value = "Modbus IP Write"
			)
	@ApiResponses({
		@ApiResponse(code = 401, message="Unauthorized user access", response=ResponseEntity.class),
		@ApiResponse(code = 422, message="Message is well formed but contains invalid data", response=ResponseEntity.class),
		@ApiResponse(code = 500, message="Error processing request", response=ResponseEntity.class),
	})
	@RequestMapping(method = RequestMethod.POST, value = "/ip/write")
	public ResponseEntity<Integer> writeModbusIpData(@RequestBody TypedModbusIpWriteRequest bean, @AuthenticationPrincipal User user) {
		RestProcessResult<Integer> result = new RestProcessResult<Integer>(HttpStatus.OK);
		bean.validate();
		ModbusMaster modbusMaster = createModbusIpMaster(bean.getConfiguration(), user);
		
    	return result.createResponseEntity(writeModbusData(result, modbusMaster, bean.getSlaveId(), 
				bean.getRangeId(), bean.getOffset(), false, bean.getModbusDataTypeId(), bean.getData()));
	}

	@PreAuthorize("hasDataSourcePermission()")
	@ApiOperation(
			value = "Modbus IP write raw"
			)
	@ApiResponses({
		@ApiResponse(code = 401, message="Unauthorized user access", response=ResponseEntity.class),
		@ApiResponse(code = 422, message="Message is well formed but contains invalid data", response=ResponseEntity.class),
		@ApiResponse(code = 500, message="Error processing request", response=ResponseEntity.class),
	})
	@RequestMapping(method = RequestMethod.POST, value = "/ip/write-raw")
	public ResponseEntity<Integer> writeRawModbusIpData(@RequestBody ModbusIpWriteRequest writeConfig,
			@AuthenticationPrincipal User user) {
		return validateRawModbusWrite(writeConfig, user);
	}

   /**
    * Builds a new, uninitialised master on every call after checking permissions; callers must
    * init it and destroy it afterwards, which the read and write helpers do through their init
    * flag.
    */
   private ModbusMaster createModbusIpMaster(ModbusIpConfigurationModel configuration, User user){
	   // Runs first, so a user without rights gets AccessDeniedException before any connection
	   // settings are applied.
	   checkModbusDataSourceUser(user, configuration);
	   IpParameters params = new IpParameters();
	   params.setHost(configuration.getHost());
	   params.setPort(configuration.getPort());
	   params.setEncapsulated(configuration.isEncapsulated());
	   
	   ModbusMaster modbusMaster;
	   
	   // Enum.valueOf throws IllegalArgumentException for a name that matches no TransportType
	   // constant and NullPointerException for null.
	   ModbusIpDataSourceVO.TransportType transportType = ModbusIpDataSourceVO.TransportType.valueOf(configuration.getTransport());
	   
	   // UDP masters get no ePoll. Every other transport gets a TCP master, with keep-alive only
	   // for TCP_KEEP_ALIVE, plus an input-stream ePoll wrapper taken from the
	   // InputStreamEPollProvider.
	   if (transportType == ModbusIpDataSourceVO.TransportType.UDP)
           modbusMaster = new ModbusFactory().createUdpMaster(params);
       else {
           modbusMaster = new ModbusFactory().createTcpMaster(params,
                   transportType == ModbusIpDataSourceVO.TransportType.TCP_KEEP_ALIVE);
           MangoInputStreamEPollWrapper epollWrapper = new MangoInputStreamEPollWrapper(Providers.get(InputStreamEPollProvider.class).getInputStreamEPoll());
           modbusMaster.setePoll(epollWrapper);
       }
	   
	   // Timeout and retry count are copied unchanged from the request; no range is enforced here.
	   modbusMaster.setTimeout(configuration.getTimeout());
	   modbusMaster.setRetries(configuration.getRetries());   
	   return modbusMaster;
   }
   
   /**
    * Reads one value described by a locator model. A master this method had to initialise is
    * destroyed afterwards; one that was already initialised, which can only be a managed serial
    * master, is yielded back when serial is true.
    */
   private Object readModbusPointLocator(ModbusMaster modbusMaster, ModbusPointLocatorModel locator, boolean serial) throws GenericRestException{
	   
	   // Validation sits outside the try, so its exception escapes unchanged instead of being
	   // wrapped as a 500.
	   locator.validate();
	   BaseLocator<?> baseLocator;
	   
	   boolean init = false;
	   Object value = null;
	   
	   try{
		   // Locator creation, init and the read share one try, so any failure among them becomes
		   // a GenericRestException with status 500.
		   baseLocator = locator.createBaseLocator();
				   
		   if(!modbusMaster.isInitialized()){
			   modbusMaster.init();
			   init = true;
		   }

		   value = modbusMaster.getValue(baseLocator);
		   
		   
	   }catch(Exception e){
		   throw new GenericRestException(HttpStatus.INTERNAL_SERVER_ERROR, e);
	   }finally{
		   // The init flag is tested before the serial flag: a serial master that had to be
		   // initialised here is destroyed rather than yielded.
		   if(init)
			   modbusMaster.destroy();
		   else if(serial)
			   ModbusSerialMasterManager.instance.yieldMaster(modbusMaster);
	   }
	   return value;
   }
   
   
   
   /**
    * Reads a contiguous block and maps each absolute address to its value, Boolean for coil and
    * input status ranges and Short otherwise; offset 100 with a read length of 3 gives keys 100,
    * 101 and 102.
    */
   private Map<Integer, Object> readModbusData(ModbusMaster modbusMaster, int slaveId,
		    int range, int offset, int length, boolean serial){
	   ModbusRequest mreq;
	   Map<Integer, Object> results;
	   boolean binary = range == RegisterRange.COIL_STATUS || range == RegisterRange.INPUT_STATUS;
	   
       // The length is clamped first to the master's per-request limit for this range, then to the
       // 65536-address Modbus space. Offset 65530 with length 10 and a higher limit gives
       // readLength 6, covering 65530 to 65535.
       int readLength = length;
       if (readLength > modbusMaster.getMaxReadCount(range))
           readLength = modbusMaster.getMaxReadCount(range);

       // Check if this goes beyond the maximum offset. If so, shorten the read.
       if (offset + readLength > 65536)
           readLength = 65536 - offset;
       
       boolean init = false;
	   
	   try{
		   mreq = new ModbusFactory().createReadRequest(slaveId, range, offset, readLength);
		   
		   if(!modbusMaster.isInitialized()){
			   modbusMaster.init();
			   init = true;
		   }
		   
		   ReadResponse mres = (ReadResponse) modbusMaster.send(mreq);
		   // This ServerErrorException is thrown inside the try, so the catch-all below wraps it
		   // again in another ServerErrorException.
		   if(mres.isException()){
			   throw new ServerErrorException(new TranslatableMessage("rest.error.modbus.modbusReadException",
					   mres.getExceptionMessage()));
		   }
		   results = new HashMap<>();
		   if(binary){
			   boolean[] data = mres.getBooleanData();
			   // Bit data can be longer than readLength because bits are packed into whole bytes;
			   // only the first readLength entries are used.
			   for(int i = 0; i < readLength; i++){
				   results.put(offset + i, data[i]);
			   }
		   }else{
			   short[] data = mres.getShortData();
			   for(int i = 0; i < readLength; i++){
				   results.put(offset + i, data[i]);
			   }
		   }
		   
	   }catch(Exception e){
		   throw new ServerErrorException(e);
	   }finally{
		   // Same release rule as readModbusPointLocator: destroy what was initialised here,
		   // otherwise yield a serial master back to the manager.
		   if(init)
			   modbusMaster.destroy();
		   else if(serial)
			   ModbusSerialMasterManager.instance.yieldMaster(modbusMaster);
	   }
	   return results;
   }

   /**
    * Turns JSON values into a coil or register write, sends it, and returns how many values were
    * written. Coil ranges write one bit per value. Every other range that passes
    * ModbusUtils.validateRegisterRange is written as holding registers, each value encoded for the
    * given data type.
    */
   private Integer writeModbusData(RestProcessResult<Integer> result, ModbusMaster modbusMaster, 
		   int slaveId, int range, int offset, boolean serial, int dataType, 
		   List<Object> data){
	   ModbusRequest mreq = null;
	   ModbusResponse mres;
	   
	   boolean init = false;
	   
	   try{
		   // length counts values, not registers; for data types that span several registers the
		   // number of registers sent is totalShorts.
		   int length = data.size();
		   
		   ModbusUtils.validateRegisterRange(range);

		   // Each value goes through toBoolean, so 0 or false clears a coil and any other number
		   // or true sets it; the coil count is not clamped to the master's limits.
		   if (range == RegisterRange.COIL_STATUS) {
			   boolean[] bData = new boolean[length];
			   for (int i = 0; i < length; i++) {
				   bData[i] = toBoolean(data.get(i));
			   }

			   length = bData.length;

			   mreq = new WriteCoilsRequest(slaveId, offset, bData);
		   }else {

			   // The clamp counts values, while totalShorts below counts registers. Values past
			   // the clamped length are dropped, and the return value reports the clamped count:
			   // 10 values with a limit of 5 encode only the first 5.
			   if (length > modbusMaster.getMaxWriteRegisterCount())
				   length = modbusMaster.getMaxWriteRegisterCount();

			   // Check if this goes beyond the maximum offset. If so, shorten the write.
			   if (offset + length > 65536)
				   length = 65536 - offset;

			   // The locator only selects the encoder: its class, binary, numeric or string,
			   // decides how each value becomes shorts, and holdingRegister is used whatever range
			   // was requested.
			   BaseLocator<?> locator = BaseLocator.holdingRegister(slaveId, offset, dataType);

			   // Each row holds the registers for one value; the number per value depends on the
			   // data type, so the row lengths are summed into totalShorts before flattening.
			   short[][] sDataMatrix = new short[length][];
			   int totalShorts = 0;

			   if (locator instanceof BinaryLocator) {
				   for (int i = 0; i < length; i++) {
					   sDataMatrix[i] = ((BinaryLocator) locator).valueToShorts(toBoolean(data.get(i)));
					   totalShorts += sDataMatrix[i].length;
				   }
			   } else if (locator instanceof NumericLocator) {
				   for (int i = 0; i < length; i++) {
					   // Values must already be JSON numbers or strings of the matching kind; a
					   // mismatch throws ClassCastException, which none of the catch blocks
					   // handles.
					   sDataMatrix[i] = ((NumericLocator) locator).valueToShorts((Number) data.get(i));
					   totalShorts += sDataMatrix[i].length;
				   }
			   } else if (locator instanceof StringLocator) {
				   for (int i = 0; i < length; i++) {
					   sDataMatrix[i] = ((StringLocator) locator).valueToShorts((String) data.get(i));
					   totalShorts += sDataMatrix[i].length;
				   }
			   }
			   // Rows are copied in value order, so each value's registers follow the previous
			   // value's; two values of two registers each give an sData of length 4.
			   short[] sData = new short[totalShorts];
			   int i = 0;
			   for (short[] sArray : sDataMatrix) {
				   for (short s : sArray)
					   sData[i++] = s;
			   }
			   // WriteRegistersRequest is used even for a single register here, unlike the raw
			   // write.
			   mreq = new WriteRegistersRequest(slaveId, offset, sData);
		   }
		   // The master is initialised only after the request is fully built, so a conversion
		   // error never opens a connection.
		   if(!modbusMaster.isInitialized()){
			   modbusMaster.init();
			   init = true;
		   }
		   mres = modbusMaster.send(mreq);
		   // This ServerErrorException leaves the method unchanged, since only the three Modbus
		   // exception types are caught below.
		   if (mres.isException()) {
			   throw new ServerErrorException(new TranslatableMessage("rest.error.modbus.modbusWriteException",
					   mres.getExceptionMessage()));
		   }else {
			   result.addRestMessage(HttpStatus.OK, new TranslatableMessage("common.default", "Write OK"));
		   }
		   return length;
	   }catch(ModbusIdException e){
		   // Modbus library exceptions become localized ServerErrorException messages; init
		   // failures choose the serial or IP start-error message by the serial flag.
		   throw new ServerErrorException(ModbusDataSourceRT.localExceptionMessage(e));
	   }catch(ModbusInitException e){
		   if(serial){
			   throw new ServerErrorException(new TranslatableMessage("dsEdit.modbus.locatorTestSerial.startError", 
					   e.getMessage()));
		   }else{
			   throw new ServerErrorException(new TranslatableMessage("dsEdit.modbus.locatorTestIp.startError", 
					   e.getMessage()));
		   }
	   }catch(ModbusTransportException e){
		   throw new ServerErrorException(ModbusDataSourceRT.localExceptionMessage(e));
	   }finally{
		   if(init) modbusMaster.destroy();
		   else if(serial) ModbusSerialMasterManager.instance.yieldMaster(modbusMaster);
	   }
   }
   
   /** A JSON true or false, or a number (true unless 0). */
   private static boolean toBoolean(Object value) {
	   // A value that is neither a Number nor a Boolean fails the cast with ClassCastException,
	   // and null fails unboxing with NullPointerException.
	   return value instanceof Number ? ((Number) value).doubleValue() != 0 : (Boolean) value;
   }

   /**
    * Registers a new scan and tells the client where to poll it. The resource gets the caller, the
    * container and an expiry 600000 ms (ten minutes) after now. It is stored before the Location
    * header is added, so a client that follows the header at once finds it.
    */
   private ModbusNodeScanListenerTemporaryResource startScanningGetResource(User user, ModbusMaster modbusMaster, UriComponentsBuilder builder, RestProcessResult<?> result) {
	    String resourceId = scanResourceContainer.generateResourceId();
        ModbusNodeScanListenerTemporaryResource resource = new ModbusNodeScanListenerTemporaryResource(resourceId, new ModbusNodeScanListener(Common.getTranslations(), modbusMaster, true),
        		user, scanResourceContainer, new Date(System.currentTimeMillis() + 1000 * 60 * 10)); //Timeout in 10 minutes
        scanResourceContainer.put(resourceId, resource);
        
        // The path matches the status and cancel mappings, expanded with the generated id.
        URI location = builder.path("/v2/modbus/scan/{id}").buildAndExpand(resourceId).toUri();
        result.addHeader("Location", location.toString());
        
        return resource;
	}
   
   /**
    * Validation runs before any master is obtained; the shared helper then picks IP or serial by
    * the request's runtime type.
    */
   private ResponseEntity<ModbusReadResponse> validateRawModbusRead(ModbusReadRequest<?> readConfig, User user) {
		RestProcessResult<ModbusReadResponse> result = new RestProcessResult<>(HttpStatus.OK);
		readConfig.validate();
		return readRawModbusData(result, user, readConfig);
   }
   
   /**
    * Returns the read as 16-bit words, with coil and input status bits turned into 1 or 0. Every
    * failure ends as GenericRestException with status 500, including the ServerErrorException
    * raised for an exception response, which falls to the final catch-all.
    */
   private ResponseEntity<ModbusReadResponse> readRawModbusData(RestProcessResult<ModbusReadResponse> result, 
		   User user, ModbusReadRequest<?> readConfig) {
	   boolean init = false;
	   int range = readConfig.getRangeId();
	   int slaveId = readConfig.getSlaveId();
	   int offset = readConfig.getOffset();
	   // Any request that is not an IP read is treated as serial and cast to
	   // ModbusSerialReadRequest below.
	   boolean serial = readConfig instanceof ModbusSerialReadRequest;
	   int length = readConfig.getLength();
	   ModbusMaster modbusMaster = null;
	   
	   try{
		   // Master creation is inside the try, so a permission or init failure it raises is also
		   // turned into a 500 by the catch-all.
		   if(readConfig instanceof ModbusIpReadRequest){
			   modbusMaster = createModbusIpMaster(((ModbusIpReadRequest)readConfig).getConfiguration(), user);
		   }else{
			   modbusMaster = getSerialMaster(((ModbusSerialReadRequest)readConfig).getConfiguration(), user);
		   }
		   
		   //First make sure we aren't over max read count
		 int readLength = length;
	     // Only the address-space shortening adds a readShortened message, carrying the shortened
	     // length, requested length and offset; clamping to the max read count adds none. Offset
	     // 65530 with length 20 gives readLength 6 and a message with 6, 20 and 65530.
	     if (readLength > modbusMaster.getMaxReadCount(range))
	          readLength = modbusMaster.getMaxReadCount(range);
	
	       // Check if this goes beyond the maximum offset. If so, shorten the read.
	     
	     if (offset + readLength > 65536) {
	            readLength = 65536 - offset;
	            result.addRestMessage(HttpStatus.OK, 
	            		new TranslatableMessage("modbus.rest.readShortened", readLength, length, offset));
	     }
		     
		   ModbusRequest mreq = new ModbusFactory().createReadRequest(slaveId, range,
	               offset, readLength);
	       short[] shortData;
	       if (!modbusMaster.isInitialized()) {
	            modbusMaster.init();
	            init = true;
	       }
	
	       ModbusResponse mres = modbusMaster.send(mreq);
	       if (mres.isException()) {
	    	   throw new ServerErrorException(new TranslatableMessage("rest.error.modbus.modbusReadException", mres.getExceptionMessage()));
	       }else {
	    	   // Convert the result to an array of shorts.
		       if (range == RegisterRange.COIL_STATUS || range == RegisterRange.INPUT_STATUS) {
		            // Only the first readLength bits are converted, since bit data is padded to
		            // whole bytes.
		            boolean[] responseData = ((ReadResponse) mres).getBooleanData();
		            shortData = new short[readLength];
		            for (int i=0; i<readLength; i++)
		                shortData[i] = (short)(responseData[i] ? 1 : 0);
		       }else {
		    	   // Register data is returned as the response holds it, without trimming to
		    	   // readLength.
		    	   shortData = ((ReadResponse) mres).getShortData();
		       }	   
	    	       
	    	       return result.createResponseEntity(new ModbusReadResponse(shortData));
	       }
	   }catch(ModbusIdException e){
		   throw new GenericRestException(HttpStatus.INTERNAL_SERVER_ERROR, ModbusDataSourceRT.localExceptionMessage(e));
	   }catch(ModbusInitException e){
		   if(!serial){
			   throw new GenericRestException(HttpStatus.INTERNAL_SERVER_ERROR,
					   new TranslatableMessage("dsEdit.modbus.locatorTestIp.startError", 
					   e.getMessage()));
		   }else{
			   throw new GenericRestException(HttpStatus.INTERNAL_SERVER_ERROR,
					   new TranslatableMessage("dsEdit.modbus.locatorTestSerial.startError", 
					   e.getMessage()));
		   }
	   }catch(ModbusTransportException e){
		   throw new GenericRestException(HttpStatus.INTERNAL_SERVER_ERROR, ModbusDataSourceRT.localExceptionMessage(e));
	   }catch(Exception e){
		   throw new GenericRestException(HttpStatus.INTERNAL_SERVER_ERROR,
				   new TranslatableMessage("common.default", e.getMessage()));
	   }finally{
		   // Destroys only a master this call initialised; otherwise a serial master is yielded
		   // back to ModbusSerialMasterManager.
		   if(modbusMaster != null && init){
			   modbusMaster.destroy();
		   }else if(serial)
			   ModbusSerialMasterManager.instance.yieldMaster(modbusMaster);
	   }
   }
   
   /**
    * Validation runs before any master is obtained; writeRawModbusData records failures as
    * messages on the result rather than throwing, and this response is built from whatever it
    * recorded.
    */
   private ResponseEntity<Integer> validateRawModbusWrite(ModbusWriteRequest<?> writeConfig, User user){
	   RestProcessResult<Integer> result = new RestProcessResult<>(HttpStatus.OK);
	   writeConfig.validate();
	   return result.createResponseEntity(writeRawModbusData(result, user, writeConfig));
   }
   
   /**
    * Sends plain 16-bit words or coil bits. One value uses the single-coil or single-register
    * write and several use the multiple-write request. For coils each word becomes a bit that is
    * true when non-zero, so [0, 5, 0] writes off, on, off.
    */
   private Integer writeRawModbusData(RestProcessResult<Integer> result, User user, ModbusWriteRequest<?> writeConfig){
	   boolean init = false;
	   int range = writeConfig.getRangeId();
	   int slaveId = writeConfig.getSlaveId();
	   int offset = writeConfig.getOffset();
	   boolean serial = writeConfig instanceof ModbusSerialWriteRequest;
	   ModbusMaster modbusMaster = null;
	   ModbusResponse mres;
	   ModbusRequest mreq = null;
	   
	   try{
		   if(writeConfig instanceof ModbusIpWriteRequest){
			   modbusMaster = createModbusIpMaster(((ModbusIpWriteRequest)writeConfig).getConfiguration(), user);
		   }else{
			   modbusMaster = getSerialMaster(((ModbusSerialWriteRequest)writeConfig).getConfiguration(), user);
		   }
		   
		   // Range validation comes before the request is built; if it fails, the catch-all
		   // records a message.
		   ModbusUtils.validateRegisterRange(range);
		   short[] shorts = writeConfig.getData();
		   int length = shorts.length;
		   if (range == RegisterRange.COIL_STATUS) {
			   boolean[] bools = new boolean[shorts.length];
			   for (int i = 0; i < bools.length; i++) {
				   bools[i] = shorts[i] != 0;
			   }
			   if (bools.length == 1)
				   mreq = new WriteCoilRequest(slaveId, offset, bools[0]);
			   else
				   mreq = new WriteCoilsRequest(slaveId, offset, bools);
		   }else {
			   if (shorts.length == 1)
				   mreq = new WriteRegisterRequest(slaveId, offset, shorts[0]);
			   else
				   mreq = new WriteRegistersRequest(slaveId, offset, shorts);
		   }		   
		   if(!modbusMaster.isInitialized()){
				modbusMaster.init();
				init = true;
		   }
		   mres = modbusMaster.send(mreq);
		   
		   // An exception response is recorded with status 500, yet the word count is still
		   // returned, so the messages are what tell success from failure.
		   if(mres.isException()){
			   result.addRestMessage(HttpStatus.INTERNAL_SERVER_ERROR, 
					   new TranslatableMessage("common.default", mres.getExceptionMessage()));
		   }else{
			   result.addRestMessage(HttpStatus.OK, new TranslatableMessage("common.default", "Write OK"));
		   }
		   return length;
	   }catch(ModbusIdException e){
		   // Each catch records a message and falls through to return null after the finally
		   // block, so on failure the body holds no count.
		   result.addRestMessage(HttpStatus.INTERNAL_SERVER_ERROR, ModbusDataSourceRT.localExceptionMessage(e));
	   }catch(ModbusInitException e){
		   if(serial){
			   result.addRestMessage(HttpStatus.INTERNAL_SERVER_ERROR, 
					   new TranslatableMessage("dsEdit.modbus.locatorTestSerial.startError", 
					   e.getMessage()));
		   }else{
			   result.addRestMessage(HttpStatus.INTERNAL_SERVER_ERROR,
					   new TranslatableMessage("dsEdit.modbus.locatorTestIp.startError", 
					   e.getMessage()));
		   }
	   }catch(ModbusTransportException e){
		   result.addRestMessage(HttpStatus.INTERNAL_SERVER_ERROR, ModbusDataSourceRT.localExceptionMessage(e));
	   }catch(Exception e){
		   result.addRestMessage(HttpStatus.INTERNAL_SERVER_ERROR,
				   new TranslatableMessage("common.default", e.getMessage()));
	   }finally{
		   if(modbusMaster != null && init){
			   modbusMaster.destroy();
		   }else if(serial)
			   ModbusSerialMasterManager.instance.yieldMaster(modbusMaster);
	   }
	   return null;
   }
   
   
   /**
    * Users with global data source permission pass without a lookup. Others need the edit
    * permission of the data source named by the model's XID, or AccessDeniedException is thrown.
    * In this class only createModbusIpMaster calls it.
    */
   private void checkModbusDataSourceUser(User user, BaseModbusConfigurationModel model) 
		   throws AccessDeniedException{
	   if(!Permissions.hasDataSourcePermission(user)){
		   DataSourceVO<?> ds = DataSourceDao.getInstance().getDataSource(model.getDataSourceXid());
		   if(!Permissions.hasPermission(user, ds.getEditPermission())) {
			   throw new AccessDeniedException(user.getUsername() + " does not have data source permissions.");
		   }
	   }
   }
	
	/**
	 * The user is passed to ModbusSerialMasterManager, and its ModbusInitException becomes
	 * ModbusRestInitException with status 500. Each read or write on the result passes
	 * serial=true, so the master is yielded back whenever the helper did not initialise it.
	 */
	private ModbusMaster getSerialMaster(ModbusSerialConfigurationModel configuration, 
			User user) {
			ModbusMaster modbusMaster = null;
			try {
				modbusMaster = ModbusSerialMasterManager.instance.getMaster(configuration, user);
			} catch (ModbusInitException e) {
				throw new ModbusRestInitException(e);
			}
			return modbusMaster;
	}
	
   /**
    * Carries a master start failure as HTTP 500 with the cause attached.
    */
   class ModbusRestInitException extends AbstractRestV2Exception {
		private static final long serialVersionUID = 1L;
		
		public ModbusRestInitException(Exception e){
			super(HttpStatus.INTERNAL_SERVER_ERROR, e);
		}
	}
	
	/**
	 * Builds a 500 whose message puts the port-owned text and the owner's name inside the
	 * port-in-use message.
	 */
	class PortOwnedException extends AbstractRestV2Exception{
		private static final long serialVersionUID = 1L;
			
		public PortOwnedException(String owner){
			super(HttpStatus.INTERNAL_SERVER_ERROR, null, new TranslatableMessage("event.serial.portInUse",
					new TranslatableMessage("event.serial.portOwned"), owner));
		}
	}	
}
