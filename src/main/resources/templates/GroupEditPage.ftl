<#ftl output_format="HTML">
<#-- Formular einer neuen oder bestehenden Gruppe mit ihren Mitgliedern und den zuordenbaren und übrigen Geräten -->
<#macro deviceList cssClass devices>
<ul class="${cssClass}"><#list devices as device><li data-id="${device.id}" data-type="${(device.groupMemberType.id)!}">${device.label!} (${device.id})</li></#list></ul>
</#macro>
<div id="${PageId}" data-execute-device-refresh="${executeDeviceRefresh?c}" data-added-rega-id="${addedRegaId!}">
<input type="hidden" name="groupId" value="${object.id?c}">
<input type="hidden" name="isNewGroup" value="${isNewGroup?c}">
<p><label>Name <input type="text" name="groupName" value="${object.name!}"></label></p>
<p><label>Typ <select name="groupTypeId">
<#list possibleGroupTypes as type><option value="${type.id}"<#if groupType?? && type.id == groupType.id> selected</#if>>${type.name!}</option></#list>
</select></label></p>
<h3>Mitglieder</h3>
<@deviceList "assignedDevices" object.groupMembers/>
<h3>Zuordenbare Geräte</h3>
<@deviceList "assignableDevices" assignableDevices/>
<h3>Übrige Geräte</h3>
<@deviceList "leftoverDevices" leftoverDevices/>
</div>
