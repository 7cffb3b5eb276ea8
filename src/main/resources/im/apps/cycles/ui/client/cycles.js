// Keeps the page up to date: asks the server for what changed since the last time it answered, every two seconds.
var cycles = {
  time: 0,
  jobs: {},
  projects: {},

  poll: function () {
    var script = document.createElement("script");
    script.src = "update/" + cycles.time + "?callback=cycles.receive";
    script.onload = script.onerror = function () {
      document.body.removeChild(script);
      setTimeout(cycles.poll, 2000);
    };
    document.body.appendChild(script);
  },

  receive: function (message) {
    cycles.time = message.time;
    if (message.server) {
      document.getElementById("server").textContent = message.server.name;
    }
    (message.queue || []).forEach(function (job) { cycles.jobs[job.id] = job; });
    (message.projects || []).forEach(function (project) { cycles.projects[project.id] = project; });
    cycles.show();
  },

  addRow: function (body, values) {
    var row = body.insertRow(-1);
    values.forEach(function (value) { row.insertCell(-1).textContent = value == null ? "" : value; });
    return row;
  },

  show: function () {
    var queue = document.getElementById("queue").tBodies[0];
    queue.innerHTML = "";
    Object.keys(cycles.jobs).sort(function (a, b) { return b - a; }).forEach(function (id) {
      var job = cycles.jobs[id];
      var success = job.finished ? (job.successful ? "succeeded" : "failed") : "";
      var row = cycles.addRow(queue, ["", job.name, job.step, job.added, job.started, job.finished, success]);
      var link = document.createElement("a");
      link.href = "log/" + job.id + ".html";
      link.textContent = job.id;
      row.cells[0].appendChild(link);
    });

    var projects = document.getElementById("projects").tBodies[0];
    projects.innerHTML = "";
    Object.keys(cycles.projects).forEach(function (id) {
      var project = cycles.projects[id];
      cycles.addRow(projects, [project.displayName, project.trunk.branch]);
    });
  }
};

window.onload = cycles.poll;
