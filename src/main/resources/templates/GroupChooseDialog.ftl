<#ftl output_format="HTML">
<#-- Auswahl der Gruppe, der das Gerät serialNumber (ReGa-Id regaID) zugeordnet werden soll -->
<div id="${PageId}" data-serial-number="${serialNumber}" data-rega-id="${regaID}">
<ul>
<#list possibleGroupsList as group>
<li data-group-id="${group.id?c}" data-group-type-id="${(group.groupType.id)!}">${group.name} (${(group.groupType.name)!})</li>
</#list>
</ul>
</div>
