$package("app.sys")
app.sys.Users = function(cfg){}
