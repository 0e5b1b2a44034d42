// Keeps the parts of a page up to date.
//
// An update page (for example /pages/taurus/statusupdate.jsp) answers with a
// script that sets parent.updates to
//   { "changes" : [ { "name" : id, "html" : html,
//                     "style" : [ { "name" : property, "value" : value } ] } ],
//     "images"  : [ { "name" : id, "query" : image URI } ],
//     "time" : ms, "interval" : ms until the next update, "jsp" : its own URI }
// and then calls parent.processUpdates(), unless it was asked with
// initial=true (the page includes that first answer itself and applies it
// with initialUpdate() when it has loaded).
// The next answer is loaded as a script of this page, so "parent" is this
// window.

var updates = null;
var updateTimer = null;
var updatesPaused = false;
var updateScript = null;

// Applies the changes and images of the last answer, then waits for the next.
function processUpdates()
{
  if (updates == null)
  {
    return;
  }
  var changes = updates.changes;
  if (changes)
  {
    for (var i = 0; i < changes.length; i++)
    {
      var element = document.getElementById(changes[i].name);
      if (element == null)
      {
        continue;
      }
      element.innerHTML = changes[i].html;
      var styles = changes[i].style;
      if (styles)
      {
        for (var j = 0; j < styles.length; j++)
        {
          element.style[styles[j].name] = styles[j].value;
        }
      }
    }
  }
  var images = updates.images;
  if (images)
  {
    for (var k = 0; k < images.length; k++)
    {
      var image = document.getElementById(images[k].name);
      if (image != null)
      {
        image.src = images[k].query;
      }
    }
  }
  scheduleUpdate();
}

// Called when the page has loaded.
function initialUpdate()
{
  showUpdateButtons();
  processUpdates();
}

function scheduleUpdate()
{
  if (updateTimer != null)
  {
    clearTimeout(updateTimer);
    updateTimer = null;
  }
  if (updatesPaused || updates == null || !updates.jsp)
  {
    return;
  }
  var interval = parseInt(updates.interval, 10);
  if (isNaN(interval) || interval <= 0)
  {
    return;
  }
  updateTimer = setTimeout(requestUpdate, interval);
}

// Loads the next answer of the update page.
function requestUpdate()
{
  updateTimer = null;
  if (updatesPaused || updates == null || !updates.jsp)
  {
    return;
  }
  if (updateScript != null && updateScript.parentNode != null)
  {
    updateScript.parentNode.removeChild(updateScript);
  }
  var separator = (updates.jsp.indexOf("?") < 0) ? "?" : "&";
  updateScript = document.createElement("script");
  updateScript.type = "text/javascript";
  updateScript.src = updates.jsp + separator + "time=" + new Date().getTime();
  document.getElementsByTagName("head")[0].appendChild(updateScript);
}

function pauseUpdates()
{
  stopUpdates();
  showUpdateButtons();
}

function playUpdates()
{
  updatesPaused = false;
  showUpdateButtons();
  requestUpdate();
}

// Stops the updates without showing it (see stopRefresh() in header.js).
function stopUpdates()
{
  updatesPaused = true;
  if (updateTimer != null)
  {
    clearTimeout(updateTimer);
    updateTimer = null;
  }
}

// The header shows "play" while updates are paused and "pause" while they run.
function showUpdateButtons()
{
  var play = document.getElementById("playUpdatesButton");
  var pause = document.getElementById("pauseUpdatesButton");
  if (play != null)
  {
    play.style.display = updatesPaused ? "inline" : "none";
  }
  if (pause != null)
  {
    pause.style.display = updatesPaused ? "none" : "inline";
  }
}
