<div id="${PageId}">
  <#-- The scripts send DiagramSettings.diagram with its name set to encodeURIComponent(value of #diagramName). -->
  <script type="text/javascript">DiagramSettings.diagram = ${diagramJson};</script>
  <p>Name: <input type="text" id="diagramName" value="${(object.name!"")?html}"></p>
  <p>Type: ${(object.type == 1)?string("averaged", "summed up")}</p>
  <table class="DiagramDataSources">
    <tr><th>Data source</th><th>Color</th><th></th></tr>
    <#list dataSources as dataSource>
    <tr>
      <td>${dataSource.id?html}</td>
      <td>${dataSource.color?c}</td>
      <td><button onclick="DiagramSettings.removeDataSource(${dataSource?index}, '${notAssignedVisible?js_string}');">Remove</button></td>
    </tr>
    </#list>
  </table>
  <div id="notAssignedDataSources" <#if notAssignedVisible != "1">style="display:none"</#if>>
    <#list dataSourceGroups as group>
    <p>${(group.name!group.id)?html}:
      <#list offeredDataSources[group?index] as dataSource>
      <button onclick="DiagramSettings.addDataSource('${group.id?js_string}', '${dataSource.id?js_string}', ${dataSources?size?c});">${dataSource.key?html}</button>
      </#list>
    </p>
    </#list>
  </div>
  <button onclick="DiagramSettings.save(${object.id?c});">Save</button>
</div>
