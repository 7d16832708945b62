<#ftl output_format="HTML">
<#-- Liste der Gruppen; devicesToConfigure: Seriennummern der Geräte, die noch konfiguriert werden müssen -->
<div id="${TableId}" data-devices-to-configure="<#if devicesToConfigure?is_sequence>[<#list devicesToConfigure as sn>&quot;${sn}&quot;<#sep>,</#list>]<#else>${devicesToConfigure}</#if>">
<table>
<tr><th>ID</th><th>Name</th><th>Typ</th><th>Mitglieder</th></tr>
<#list objectList as group>
<tr data-group-id="${group.id?c}">
<td>${group.id?c}</td>
<td>${group.name}</td>
<td data-group-type-id="${(group.groupType.id)!}">${(group.groupType.name)!}</td>
<td><ul><#list group.groupMembers as member><li data-id="${member.id}" data-type="${(member.groupMemberType.id)!}">${member.label!} (${member.id})</li></#list></ul></td>
</tr>
</#list>
</table>
</div>
