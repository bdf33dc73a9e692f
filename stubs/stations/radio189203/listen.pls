; Stand-in of the station server's file: Radio 189203's playlist, served by the host helper.
[playlist]
File1=http://stream.example.org:8000/radio189203/live1
Title1=Radio 189203 Live 1
File2=http://stream.example.org:8000/radio189203/live2
Title2=Radio 189203 Live 2
NumberOfEntries=2
Version=2
