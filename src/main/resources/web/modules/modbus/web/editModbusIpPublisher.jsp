<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Modbus IP publisher</title>
<script src="/dwr/engine.js"></script>
<script src="/dwr/interface/ModbusPublisherDwr.js"></script>
<script>
// The publisher being edited, as the server's publisher edit page fills it in.
var publisher = ${publisher};
var settings = ["name", "xid", "enabled", "slaveId", "port", "encapsulated", "queueWarningSize", "queueDiscardSize",
        "publishType", "sendSnapshot", "snapshotSendPeriods", "snapshotSendPeriodType", "logIO", "logSize", "logCount",
        "strictAddressing"];
var pointFields = ["dataPointId", "offset", "registerType", "modbusDataType", "registerCount", "decimalPlaces", "readOnly"];

function field(input, value) {
    if (input.type == "checkbox")
        return value === undefined ? input.checked : (input.checked = value);
    if (value !== undefined)
        return input.value = value;
    return input.type == "number" ? Number(input.value) : input.value;
}

function addPoint(point) {
    var row = document.getElementById("pointRow").content.cloneNode(true).firstElementChild;
    row.point = point || {};
    pointFields.forEach(function(f) {
        if (row.point[f] !== undefined)
            field(row.querySelector("[name=" + f + "]"), row.point[f]);
    });
    document.getElementById("points").appendChild(row);
}

function load() {
    settings.forEach(function(s) { field(document.getElementById(s), publisher[s]); });
    publisher.points.forEach(addPoint);
}

function save() {
    var v = {}, points = [];
    settings.forEach(function(s) { v[s] = field(document.getElementById(s)); });
    document.querySelectorAll("#points tr").forEach(function(row) {
        var p = {};
        if (row.point.id !== undefined) { p.id = row.point.id; p.xid = row.point.xid; }
        pointFields.forEach(function(f) { p[f] = field(row.querySelector("[name=" + f + "]")); });
        points.push(p);
    });
    ModbusPublisherDwr.savePersistentSender(v.name, v.xid, v.enabled, points, v.slaveId, v.port, v.encapsulated,
            v.queueWarningSize, v.queueDiscardSize, v.publishType, v.sendSnapshot, v.snapshotSendPeriods,
            v.snapshotSendPeriodType, v.logIO, v.logSize, v.logCount, v.strictAddressing, function(result) {
        var out = result.messages.map(function(m) { return (m.contextKey || "") + " " + m.contextualMessage.key; });
        document.getElementById("result").textContent = out.length ? out.join(", ") : "Saved, id " + result.data.id;
    });
}
</script>
</head>
<body onload="load()">
<h1>Modbus IP publisher</h1>
<table>
<tr><td>Name</td><td><input id="name"></td></tr>
<tr><td>XID</td><td><input id="xid"></td></tr>
<tr><td>Enabled</td><td><input id="enabled" type="checkbox"></td></tr>
<tr><td>Slave id</td><td><input id="slaveId" type="number"></td></tr>
<tr><td>Port</td><td><input id="port" type="number"></td></tr>
<tr><td>Encapsulated (RTU over TCP)</td><td><input id="encapsulated" type="checkbox"></td></tr>
<tr><td>Strict addressing</td><td><input id="strictAddressing" type="checkbox"></td></tr>
<tr><td>Publish type</td><td><input id="publishType" type="number"></td></tr>
<tr><td>Queue warning size</td><td><input id="queueWarningSize" type="number"></td></tr>
<tr><td>Queue discard size</td><td><input id="queueDiscardSize" type="number"></td></tr>
<tr><td>Send snapshot</td><td><input id="sendSnapshot" type="checkbox"></td></tr>
<tr><td>Snapshot periods</td><td><input id="snapshotSendPeriods" type="number"></td></tr>
<tr><td>Snapshot period type</td><td><input id="snapshotSendPeriodType" type="number"></td></tr>
<tr><td>Log I/O</td><td><input id="logIO" type="checkbox"></td></tr>
<tr><td>Log size (MB)</td><td><input id="logSize" type="number" step="any"></td></tr>
<tr><td>Log files</td><td><input id="logCount" type="number"></td></tr>
</table>
<h2>Points</h2>
<table>
<thead><tr><th>Data point id</th><th>Offset</th><th>Table (1 coil, 2 input, 3 holding, 4 input register)</th>
<th>Modbus data type</th><th>Registers (strings)</th><th>Decimal places</th><th>Read only</th><th></th></tr></thead>
<tbody id="points"></tbody>
</table>
<template id="pointRow"><tr>
<td><input name="dataPointId" type="number"></td><td><input name="offset" type="number" value="0"></td>
<td><input name="registerType" type="number" value="3"></td><td><input name="modbusDataType" type="number" value="3"></td>
<td><input name="registerCount" type="number" value="0"></td><td><input name="decimalPlaces" type="number" value="0"></td>
<td><input name="readOnly" type="checkbox"></td><td><button onclick="this.closest('tr').remove()">Remove</button></td>
</tr></template>
<button onclick="addPoint()">Add point</button>
<button onclick="save()">Save</button>
<p id="result"></p>
</body>
</html>
