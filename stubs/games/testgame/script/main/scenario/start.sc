*start.sc_start|‚Í‚¶‚ß‚©‚ç
[eval exp="f.route = 0"]
[jump storage=main.sc target=*main]
