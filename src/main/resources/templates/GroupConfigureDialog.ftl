<#ftl output_format="HTML">
<#-- Die Mitglieder einer Gruppe, die nach Änderungen an der Gruppe konfiguriert werden sollen -->
<div id="${PageId}">
<ul>
<#list devicesList as device>
<li data-id="${device.id}" data-type="${(device.groupMemberType.id)!}">${device.label!} (${device.id})</li>
</#list>
</ul>
</div>
