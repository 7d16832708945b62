<div id="${PageId}">
  <p>Type of the new diagram:</p>
  <p><label><input type="radio" name="diagramType" value="0" checked> summed up (e.g. energy)</label></p>
  <p><label><input type="radio" name="diagramType" value="1"> averaged (e.g. temperature)</label></p>
  <button onclick="DiagramSettings.showAdd(document.querySelector('input[name=diagramType]:checked').value);">Next</button>
</div>
