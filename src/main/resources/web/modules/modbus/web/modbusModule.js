/**
 * AngularJS module of the Modbus tools: a service over the program's REST API (/rest/v2/modbus) for scanning,
 * reading and writing Modbus nodes over IP and serial.
 */
angular.module('maModbus', []).factory('maModbusTools', ['$http', function($http) {
    var base = '/rest/v2/modbus';
    return {
        scan: function(kind, configuration) { return $http.post(base + '/' + kind + '/scan', configuration); },
        scanStatus: function(resourceId) { return $http.get(base + '/scan/' + resourceId); },
        cancelScan: function(resourceId) { return $http.put(base + '/scan/' + resourceId); },
        readLocator: function(kind, request) { return $http.post(base + '/' + kind + '/locator', request); },
        read: function(kind, request) { return $http.post(base + '/' + kind + '/read', request); },
        readRaw: function(kind, request) { return $http.post(base + '/' + kind + '/read-raw', request); },
        write: function(kind, request) { return $http.post(base + '/' + kind + '/write', request); },
        writeRaw: function(kind, request) { return $http.post(base + '/' + kind + '/write-raw', request); }
    };
}]);
