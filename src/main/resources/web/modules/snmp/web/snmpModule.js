/**
 * AngularJS module of the SNMP tools: a service over the program's REST API (/rest/v2/snmp) for walking agents
 * and getting and setting OIDs.
 */
angular.module('maSnmp', []).factory('maSnmpTools', ['$http', function($http) {
    var base = '/rest/v2/snmp';
    return {
        walk: function(settings) { return $http.post(base + '/walk', settings); },
        walkDataSource: function(xid, params) { return $http.post(base + '/walk/' + xid, null, {params: params}); },
        walkStatus: function(resourceId) { return $http.get(base + '/walk-status/' + resourceId); },
        cancelWalk: function(resourceId) { return $http['delete'](base + '/walk-status/' + resourceId); },
        getOid: function(settings) { return $http.post(base + '/get-oid', settings); },
        getDataSourceOid: function(xid, oid) { return $http.get(base + '/get-oid/' + xid, {params: {oid: oid}}); },
        setOid: function(settings) { return $http.post(base + '/set-oid', settings); },
        setDataSourceOid: function(xid, settings) { return $http.post(base + '/set-oid/' + xid, settings); },
        dataSourceOids: function(xid) { return $http.get(base + '/' + xid + '/oids'); }
    };
}]);
