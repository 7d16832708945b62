<div id="${TableId}">
  <table class="DiagramSettingsList">
    <tr><th>Name</th><th>Type</th><th>Data sources</th><th>Active</th><th>Operable</th><th>Visible</th><th></th></tr>
    <#list objectList as diagram>
    <tr data-id="${diagram.id?c}">
      <td>${(diagram.name!"")?html}</td>
      <td>${(diagram.type == 1)?string("averaged", "summed up")}</td>
      <td><#list diagram.dataSources as dataSource>${dataSource.id?html}<#sep>, </#list></td>
      <td><input type="checkbox" <#if diagram.active>checked</#if> onchange="DiagramSettings.setFlag('active', ${diagram.id?c}, this.checked);"></td>
      <td><input type="checkbox" <#if diagram.operable>checked</#if> onchange="DiagramSettings.setFlag('operable', ${diagram.id?c}, this.checked);"></td>
      <td><input type="checkbox" <#if diagram.visible>checked</#if> onchange="DiagramSettings.setFlag('visible', ${diagram.id?c}, this.checked);"></td>
      <td>
        <button onclick="DiagramSettings.showEdit(${diagram.id?c});">Edit</button>
        <button onclick="DiagramSettings.remove(${diagram.id?c});">Delete</button>
      </td>
    </tr>
    </#list>
  </table>
  <button onclick="DiagramSettings.showDiagramType();">New diagram</button>
</div>
