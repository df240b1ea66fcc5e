{"quotes":["Laughter is the shortest distance between two people.","Smile, it confuses people."]}
