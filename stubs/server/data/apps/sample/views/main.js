// The main view: one customer's jobs, a form for a new job, and actions on them.

function init() {
    var customer = DB.customer.first("name = ?", "Acme");
    if (customer == null) {
        customer = DB.customer.create({name: "Acme", phone: "0821234567"});
        customer.save();
        DB.job.create({title: "Fit the pump", hours: 3, status: "new", customer: customer}).save();
    }
    view.customer = customer;
    view.customers = DB.customer.all().orderBy("name");
    view.jobs = customer.jobs.orderBy("title");
    view.job = newJob();
    var open = DB.job.where("customer = ? and status = ?", customer, "new").count();
    view.message = open + " open of " + view.jobs.length + " jobs";
}

function newJob() {
    var job = DB.job.create({status: "new", priority: 1, due: new Date(), customer: view.customer});
    if (user != null) {
        job.assignee(user);
    }
    return job;
}

function saveJob() {
    view.job.save();
    view.message = "Saved " + view.job.title;
    view.job = newJob();
}

function openJob(job) {
    return link.details(job);
}

function deleteJob(job) {
    job.destroy();
    view.message = "Deleted " + job.title;
}

// Runs when the job view is dismissed (the link's on-dismiss).
function jobDone() {
    view.message = "Job done";
}

// Runs when a child view returns in any other way.
function resume(result) {
    view.message = "Back from " + result.path;
}

function priorityChanged(priority) {
    console.log("Priority " + priority);
}

function located(location) {
    view.message = "Site at " + location.latitude + ", " + location.longitude;
}

function photographed(id) {
    view.message = "Photo " + id;
}

function fetchQuote() {
    return journey.http("get", "quote", "showQuote");
}

function showQuote(response) {
    view.message = response.status == 200 ? response.body : "No quote (" + response.status + ")";
}

function sendOrder() {
    var order = {job: view.job.title, hours: view.job.hours};
    return journey.http("post", "orders", "orderSent", JSON.stringify(order), {"Content-Type": "application/json"});
}

function orderSent(response) {
    view.message = JSON.parse(response.body).message;
}

function openHelp() {
    return journey.openExternalUri("https://example.com/help");
}
